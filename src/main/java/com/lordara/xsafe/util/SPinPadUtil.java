package com.lordara.xsafe.util;

import com.lordara.xsafe.cert.CertInfo;
import com.lordara.xsafe.cert.CertUtil;
import com.lordara.xsafe.cert.CertificateManager;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * <p>Title: SPinPadUtil</p>
 * <p>Description: SPinPad를 사용하기 위해서 유틸성 기능을 제공함.</p>
 */
public class SPinPadUtil {

    private static String key = "";
    private CertificateManager certManager;

    /**
     * SPinPad KEY를 세팅한다.
     * @param key spinpad용 key
     */
    public static void setKey(String key){
        // This is static, so one value is shared by every instance and thread in the process.
        SPinPadUtil.key = key;
    }

    /**
     * SPinPad KEY를 리턴한다.
     * @return key spinpad용 key
     */
    public static String getKey(){
        return SPinPadUtil.key;
    }

    /**
     * SPinPadUtil 생성자
     *
     * @param certManager 인증서 정보
     */
    public SPinPadUtil(CertificateManager certManager){
        this.certManager = certManager;
    }

    /**
     * SPinPad용 개인키 파일을 생성한다.
     * 이 메소드가 실행되기 전에 인증서 정보가 CertificateManager 인스턴스에 load 되어 있어야 한다.
     *
     * @param certIndex - 인증서정보 인덱스
     * @param signOldPwd - SPin을 통해 입력된 기존 비밀번호
     * @param encNewPwd - SPin을 통해 입력된 새 비밀번호
     * @return boolean - 성공여부
     */
    public boolean createPrivateKeyForSPinPad(int certIndex, String signOldPwd, String encNewPwd) throws INIXSAFEException {

        /**
         * 1.cert 가져옴
         * 2.copyFile (signPriPath, encPriPath);
         * 3.새로이 생성된 개인키 파일의 비밀번호를 변경
         */

        // 1.
        CertInfo certInfo = (CertInfo)certManager.getCertList().get(certIndex);

        // 2.
        String encPriPath = getPrivateKeyPath(certIndex);
        // The copy is made before the password null check, so the copied key file exists even when
        // this method returns false.
        copyFile(certInfo.privKeyPath, encPriPath);

        // 3.
        if(signOldPwd != null && encNewPwd != null){

            // The second argument of KeyPadCipher.decryptByMode differs for the old password (1) and the new
            // one (2).
            char[] signPwd = KeyPadCipher.decryptByMode(signOldPwd, KeyPadCipher.MODE_NFILTER);
            char[] encPwd = KeyPadCipher.decryptByMode(encNewPwd, KeyPadCipher.MODE_SPINPAD);

            boolean result = CertUtil.changePassword(encPriPath, signPwd, encPwd);

            // Both decoded passwords are zeroed as soon as the change result is known, whatever
            // that result is.
            Arrays.fill(signPwd, '\0');
            Arrays.fill(encPwd, '\0');

            return result;
        }else{
            return false;
        }
    }

    /**
     * 개인키 파일의 파일경로를 리턴한다.
     *
     * @param certIndex - 인증서정보 인덱스
     * @return String - 인증서정보 인덱스에 해당하는 개인키 파일 경로의 끝부분을 바꾼 경로.
     */
    public String getPrivateKeyPath(int certIndex){

        CertInfo certInfo = (CertInfo)certManager.getCertList().get(certIndex);

        // 기존 개인키 경로의 끝부분을 잘라내고 새 접미사를 붙인다.
        return certInfo.privKeyPath.substring(0, certInfo.privKeyPath.length() - decodeString(-11007, offset | 0x52, offset + 5).length()) + decodeString(-11007, 62, 14);
    }

    // FileInputStream으로 읽어서 FileOutputStream으로 쓰기
    private static boolean copyFile(String inFile, String outFile) throws INIXSAFEException {

        boolean result = true;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(inFile);
        } catch (FileNotFoundException e) {
            IniSafeLog.error(e.getMessage());
            throw new INIXSAFEException(decodeString(offset - 5, (offset - 5) | 0x14, (offset - 5) | 0x14) + inFile, decodeString(-10942, offset | 0x4a, (offset | 0x4a) & 3));
        }

        try {
            // FileOutputStream truncates an existing file at this path, so an earlier copy is
            // overwritten.
            fos = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
            IniSafeLog.error(e.getMessage());

            // The input stream is already open, so it is closed here before throwing; the finally
            // block below does not cover this path.
            try { fis.close(); } catch (IOException e2) { IniSafeLog.error(e2.getMessage());}

            throw new INIXSAFEException(decodeString(offset - 5, offset - 6, (offset - 6) & 0x15) + outFile, decodeString(-10942, offset | 0x4a, (offset | 0x4a) & 3));
        }

        try {
            int bufferSize = 1024;
            byte[] buff = new byte[bufferSize];
            int nRead = 0;
            while((nRead = fis.read(buff)) != -1) {
                fos.write(buff, 0, nRead);
            }
        } catch (IOException e) {
            IniSafeLog.error(e.getMessage());
            throw new INIXSAFEException(
                                        decodeString(-10932, offset << 2, offset - 5)
                                        + inFile
                                        + decodeString(-10933, 82, offset)
                                        + outFile
                                        + decodeString(-10933, 40, 22)
                                        , decodeString(-10942, 76, offset - 2)
                                        );
        } finally {
            try {
                fis.close();
                fos.close();
            } catch (IOException e) {
                IniSafeLog.error(e.getMessage());
            }
        }

        return result;
    }

    // 인코딩된 문자열 데이터에서 문자열을 복원한다.
    private static String decodeString(int seed, int start, int count) {
        // Builds count + 1 chars: the first is -10892 - seed, and each next one adds
        // lookupData[index] + 2062, where index starts at start + 5. Every argument here depends
        // on the static offset value.
        short[] buf = lookupData;
        int value = -10892 - seed;
        int index = start + 4;
        char[] chars = new char[count + 1];
        for (int i = 0; ; i++) {
            index++;
            chars[i] = (char) value;
            if (i == count) {
                return new String(chars);
            }
            value = value + buf[index] + 2062;
        }
    }

    private static final short[] lookupData =
        {
        24, 91, 44, -98, -10889, 17689, -13602, -5022, -2118, 12494, -18257, -1978, 3105, 8882,
        -17942, 13818, -17000, -2847, -6139, -2034, 17724, -2076, -2049, -2045, -2092, -10889,
        17689, -13602, -5022, -2118, 12494, -15344, -3336, 12494, -17942, 13818, -17000, -2847,
        -6139, -2034, 17724, -2076, -2049, -2045, -2092, -2071, -13602, -5022, -2118, 12494,
        -19257, -1111, 14182, -16157, 12033, -16906, -5338, -5478, 19474, -19474, -845, 3181,
        -5990, -2905, -6139, -2034, 17724, -2072, -2064, -2055, -2089, -2065, -2037, -2057, -2092,
        -2028, -2071, -2121, -2001, -2068, -2042, -2064, -2062, -2057, -2064, -2062, -2059, -2071,
        -2049, -2045, -2092, -2054, -2072, -2064, -2055, -2092, -2028, -2071, -2121, -2001, -2068,
        -2042
    };

    /**
     * Most decodeString arguments in this class are computed from this value, so changing it
     * changes every message and the key path suffix.
     */
    private static int offset = 5;
}
