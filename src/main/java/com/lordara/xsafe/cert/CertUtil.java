package com.lordara.xsafe.cert;

import com.lordara.asn1.useful.Name;
import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.exception.INICoreException;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.LogUtil;
import com.lordara.core.x509.X509CertImpl;
import com.lordara.cryptox.util.Hex;
import com.lordara.xsafe.INISAFEXSAFE;
import com.lordara.xsafe.util.BASE64Util;
import com.lordara.xsafe.util.mlog.IniSafeLog;
import com.lordara.xsafe.util.x509CertificateInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Static helpers for certificate and private-key files: password checks and changes, VID checks,
 * exports, and DN and policy lookups. Strings are rebuilt on each call through decodeString.
 */
public class CertUtil {

	public static Properties oidProperties;

	/**
	 * Delta table read only by decodeString. Every decoded string depends on exact positions here,
	 * so inserting or removing an entry shifts every string after that point.
	 */
	private static final short[] encodedTable = new short[] { 94, 7, 64, 17, 7018, 2362, 12170, -11526, -2946, 14514, -14830, -3262, 14, 3, 7, -2, 3, 7, -6, 20, 19, 10, -6, 28, 14, 4, 12, 21, -28,
			21, 9, 23, 25, -21550, 21532, 40, -12, 12, -3, 17, 15, 28, 4, 12, 21, 11, 18, 10, 20, 11, 13, 12, 17, 13, 14, 14, 14, 15, 11, 18, 10, 18, 10, 0, 14, 13, -7, 34, 13, 15, -6,
			47, 9, 6, 30, -16, 41, 31, 17, 14, 19, 19, 7, 1, 89, 8, 34, -27, 31, 33, 2, -58, 40, -12, 6459, -6775, 7034, -318, 11, 18, 10, 20, 11, 13, 12, 17, 13, 14, 14, 14, 15, 11, 21,
			7, 14, 14, 14, 14, 38, 23, 4, -22, 49, 16, 27, 16, 3, 11, 17, 8, 12, 33, -1, -10, 14, 14, 14, 14, -21, 20, -10, 20, -42, -1, 14, 1, 73, -10, 48, 27, 16, -17, 45, 3, 17, -48,
			69, 33, 6, 13, 17, 16, -35, 48, 27, 16, 3, 11, 17, 8, 12, 33, -1, 8, 37, -55, 15, 4, 15, -10209, 6838, -2835, 2706, 563, 7018, 2362, 12170, -11526, -2946, 14514, 62, 31, 33,
			2, -58, -14830, -3262, 18134, 22, 84, 21, 5, 14, -53, 20, 4, 65, -7, 16, 25, 18, 3, 20, 13, -64, 40, -12, 23, 9, 12, 11, 18, 10, 20, 11, 13, 12, 18, 1, 83, 23, 3, 29, 21, 5,
			18, -1, 13, -11, 40, 34, -16, 11, 18, 10, 20, 11, 13, 12, 17, 13, 14, 14, 14, 15, 11, 18, 10, 17, 11, 1, 96, 1, 28, 16, 5, 22, -70, 40, -34, 29, 11, 18, 14, -2, 16, 27, 16, 3,
			12, 14, 31, -16, 73, -10, 48, 27, 16, -17, 45, 3, 17, -48, 69, 33, 6, 13, 17, 16, -35, 48, 27, 16, 3, 11, 17, 8, 12, 33, -1, 8, 37, -55, 15, 4, 15, 134, 16138, -14490, 563,
			-2163, 1, 79, 34, 13, 2, -23, 58, 3, 15, -55, 40, -12, 25, -3, 25, -35, 4, 12, 21, 7, 8, 33, -1, 22, 22, 86, -58, -3234, 3278, 14, 31, -16, 73, -10, 48, 27, 16, -17, 45, 3,
			17, -48, 70, 17, 17, 7, -7, 31, 33, 2, -6, 41, -31, 69, 9, -1, -22, 63, 14, -3, 38, -67, 15, 3, 7, -6, 19, 17, 15, 1, 96, 1, 28, 16, 5, 22, -70, 40, -12, 3, 7, 2, 10, 15, -21,
			-12, -2946, -42, 14570, -14886, -4938, 19866, -14081, 14109, -14914, -3542, -3038, 21550, -17398, 1231, 5305, -4805, -4063, 42, 19800, 563, -2163, 16146, -16229, 1917, 14354,
			40, -12, -1, 14, 1, 73, 28, 24, -24, 34, 33, -3, 19, 11, 13, -16, 61, 5, 14, -27, 48, 27, 16, -36, 69, -37, 49, 17, 22, -1, 27, -68, 91, 6, 29, 2, 21, 3, 7, -10209, 6821,
			-102, -10, 563, 7018, 2362, 12170, -11526, -2946, 14514, 62, 31, 33, 2, -58, -14830, -3262, 4, 12, 21, 11, 18, 17, 1, 10, 12, 14, 20, 3, 7, 0, 19, 10, -10209, 3541, 2759, 566,
			-2835, 5327, -3783, 48, 5, 27, -7, 33, -1, -55, 49, 48, 27, 16, 3, 11, 17, 8, 12, 33, -1, 12, 14, 17, 1, 83, 23, 3, 29, 21, 5, 18, -1, 13, -11, 40, 34, -49, -12, -1, 14, 1,
			73, -10, 48, 27, 16, -17, 45, 3, 17, -48, 69, 33, 6, 13, 17, 16, -35, 48, 27, 16, 3, 11, 17, 8, 12, 33, -1, 8, 37, -55, 14, 5, 15, 14, 31, -16, 73, 28, 24, -24, 34, 33, -3,
			19, 11, 13, -16, 61, 5, 14, -27, 48, 27, 16, -36, 69, -37, 49, 17, 22, -1, 27, -68, 91, 6, 29, 2, 21, 3, 7, 7018, 2362, 12170, -11526, -2946, 14514, 62, 31, 33, 2, -58, -14830,
			-3262, 18134, 40, -12, 92, 21, 5, 14, -1, 14, 1, 73, -10, 48, 27, 16, -17, 45, 3, 17, -48, 70, 17, 17, 7, -7, 31, 33, 2, -6, 41, -31, 69, 9, -1, -22, 63, 14, -3, 38, -67,
			15, -3430, -3, -102, -1638, -1673, 1, 99, 12, 0, 27, -33, 48, 27, 16, -44, -12, 22, 22, 86, 7018, 2362, 12170, -11526, -2946, -42, 14570, -13268, -1260, 14570, -15866, 15894,
			-14924, -771, -4063, 42, 19800, 0, 22, -21502, 7018, 2362, 12170, -11526, -2946, 14514, -21333, 2989, 18386, 40, -12, -566, 150, 6590, 10742, -17234, -4085, 10417, 10958, -21494,
			7018, 2362, 12170, -21333, 2989, 18412, -12, -10209, 6838, -2835, 966, 5614, -3258, 3503, -4231, 25, 14, 31, -16, 73, -10, 48, 27, 16, -17, 45, 3, 17, -48, 69, 33, 6, 13, 17,
			16, -35, 48, 27, 16, 3, 11, 17, 8, 12, 33, -1, 8, 37, -55, 14, 5, 15, 61, 5, 14, -62, 50, 24, -6, -12, 14, 14, 14, 14, 35, 17, 16, 16, 19, -32, 49, 16, 27, 16, 3, 11, 17, 8,
			12, 33, -1, -10, 14, 14, 14, 14, -21, 3, 7, -1, 17, 15, 1, 99, 12, 0, 27, -33, 48, 27, 16, -11, 1, 81, 16, 27, 16, -22, 31, 33, 2, -58, 40, -12, 3, 7, -6, 22, 10, 15, 5, -1 };

	/**
	 * Feeds several decode arguments through bit operations. 111 & 0x1F8 = 104, 111 & 0x1F9 = 105,
	 * 111 | 0x110 = 383, 111 & 0xBE = 46, 111 & 0xB7 = 39, and 111 + 2 = 113. Changing this value
	 * changes every string decoded from those positions.
	 */
	private static int keySeed = 111;

	static {
		// Runs once when this class is first loaded, before any method here can run.
		new INISAFEXSAFE();
		oidProperties = null;
	}

	/**
	 * 개인키 비밀번호를 검사 성공시 true , 실패시 false
	 * 
	 * @param filePath
	 *            개인키 파일 경로
	 * @param password
	 *            개인키 파일의 비밀번호
	 * @return 개인키 비밀번호를 검사 성공시 true , 실패시 false
	 */
	/**
	 * <b>[함수설명]</b> <br>
	 * 개인키 비밀번호를 검사하는 함수
	 * 
	 * 
	 */
	public static boolean checkPassword(String filePath, String password) {
		// Returns true if either loader accepts the file and password. The standard loader is
		// tried first, then the user-key loader. On failure only the first loader's exception is
		// logged.
		boolean result = false;
		if (filePath == null) {
			throw new NullPointerException(decodeString(-21508, 378, encodedTable[50]));
		}
		try {
			INIHandlerKeyPair.loadPrivateKey(filePath, password);
			return true;
		} catch (Exception e) {
			try {
				INIHandlerKeyPair.loadUserPrivateKey(filePath, password);
				return true;
			} catch (Exception eo) {
				IniSafeLog.error(e.toString(), e);
				result = false;
			}
		}

		return result;
	}

	/**
	 * 개인키 비밀번호를 검사 성공시 true , 실패시 false
	 * 
	 * @param privateKeyFileData
	 *            개인키 파일 바이트 배열
	 * @param password
	 *            개인키 파일의 비밀번호
	 * @return 개인키 비밀번호를 검사 성공시 true , 실패시 false
	 */
	/**
	 * <b>[함수설명]</b> <br>
	 * 개인키 비밀번호를 검사하는 함수
	 * 
	 * 
	 */
	public static boolean checkPassword(byte[] privateKeyFileData, char[] password) {
		// Same two-loader check as the path overload, but on file bytes already in memory. A null
		// byte array throws before any loader runs.
		boolean result = false;
		if (privateKeyFileData == null) {
			throw new NullPointerException(decodeString(-21508, 850, encodedTable[85]));
		}
		try {
			INIHandlerKeyPair.loadPrivateKey(privateKeyFileData, password);
			return true;
		} catch (Exception e) {
			try {
				INIHandlerKeyPair.loadUserPrivateKey(privateKeyFileData, password);
				return true;
			} catch (Exception eo) {
				IniSafeLog.error(e.toString(), e);
				result = false;
			}
		}

		return result;
	}

	/**
	 * 
	 * <b>[함수설명]</b> <br>
	 * 개인키 비밀번호를 변경하는 함수
	 * 파일로 저장된 개인키 파일의 비밀번호를 변경하여 저장한다.
	 */
	public static boolean changePassword(String keyFileName, String oldPassword, String newPassword) {
		// A null old or new password throws NullPointerException here, outside the catch below, so
		// the caller sees the exception instead of false.
		return changePassword(keyFileName, oldPassword.toCharArray(), newPassword.toCharArray());
	}

	public static boolean changePassword(String keyFileName, char[] oldPassword, char[] newPassword) {
		// Re-encrypts the key under the new password and overwrites the same file. Any exception,
		// including a wrong old password, yields false.
		boolean result = false;
		try {

			byte[] inData = filePathToByteArray(keyFileName);

			// The whole file is read and converted before the file is reopened for writing. A
			// wrong old password therefore fails before the original is touched.
			byte[] output = INIHandlerKeyPair.doPrivateKeyChangePassword(inData, oldPassword, newPassword);

			byte[] buffer = new byte[512];
			int readBytesLength = 0;
			ByteArrayInputStream bais = new ByteArrayInputStream(output);
			File outFile = new File(keyFileName);

			IniSafeLog.debug(decodeString(-16860, 129, encodedTable[123]) + outFile.getAbsolutePath());

			outFile.createNewFile();

			OutputStream outStream = new FileOutputStream(outFile);

			// Copies the converted key in 512-byte chunks into the file reopened at the same path.
			while ((readBytesLength = bais.read(buffer)) != -1) {
				outStream.write(buffer, 0, readBytesLength);
				outStream.flush();
			}
			outStream.close();
			
			result = true;

		} catch (Exception e) {
			result = false;
			IniSafeLog.error(e.toString(), e);
		}

		return result;
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * uerCertDir(사용자 인증서 경로) 삭제
	 * uerCertDir 경로 안에 있는 파일과 경로를 전부 삭제한다. 
	 */
	public static boolean deleteUserCert(String filePath) {
		// Removes only the direct children of filePath, then filePath itself.
		IniSafeLog.debug(decodeString(-14504, 428, encodedTable[85]) + filePath);

		File fileDir = new File(filePath);
		// listFiles gives null when the path is not a directory or cannot be read, and the loop is
		// skipped in that case.
		File files[] = fileDir.listFiles();

		// 파일이 있는 경우만
		// 폴더안에 내용물들을 삭제하고 폴더 삭제.
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				// Subdirectories are deleted only if already empty, and a failed delete is not
				// reported here. The directory delete below then fails, and the method returns
				// false.
				files[i].delete();
			}
		}

		fileDir.delete();

		// True whenever the path is gone afterwards, including when it never existed.
		return !fileDir.exists();
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 파일로 저장된 인증서 DER(key)를 X509Certificate타입으로 open하는 함수
	 * 
	 * @param signCert
	 *            X509Certificate타입으로 반환할 Signature 인증서 der(key) 파일 경로
	 * @return X509Certificate타입의 Signature 인증서
	 * @throws Exception 인증서를 로딩하는 중 에러가 발생한 경우
	 * @see X509Certificate
	 */
	public static X509Certificate getCertificate(String signCert) throws Exception {

		return x509CertificateInfo.loadCertificateFromFile(signCert);
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 개인키 비밀번호를 이용하여 VID를 검증하는 함수. <br>
	 * 
	 * @param signCert 
	 *            Signature 인증서 der(key) 파일 경로
	 * @param signPri 
	 *            개인키파일의 절대경로
	 * @param vid 
	 *            VID 값
	 * @param password 개인키 파일의 비밀번호
	 * @return 해당 VID와 인증서로 VID를 검증할 수 있는 경우 true, 그렇지 않은 경우 false
	 * @throws Exception 인증서 로딩, 난수 추출 또는 VID 검증 중 에러가 발생한 경우
	 */
	public static boolean checkVID(String signCert, String signPri, String vid, String password) throws Exception {

		// The certificate is loaded before signPri is checked, so a bad certificate path fails
		// first even when signPri is null.
		x509CertificateInfo certInfo = new x509CertificateInfo();
		X509Certificate xcert = getCertificate(signCert);
		if (signPri == null) {
			throw new NullPointerException(decodeString(-21508, 378, encodedTable[50]));
		}
		return certInfo.checkVID(xcert, vid, INIHandlerKeyPair.getVIDRandom(signPri, password));
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 개인키 비밀번호를 이용하여 VID를 검증하는 함수. <br>
	 * 
	 * @param signCert 
	 *            Signature 인증서 der(key) 파일 경로
	 * @param signPri 
	 *            개인키파일의 절대경로
	 * @param vid 
	 *            VID 값
	 * @param keyPass 개인키 파일의 비밀번호
	 * @return 해당 VID와 인증서로 VID를 검증할 수 있는 경우 true, 그렇지 않은 경우 false
	 * @throws Exception 인증서 로딩, 난수 추출 또는 VID 검증 중 에러가 발생한 경우
	 */
	public static boolean checkVID(String signCert, String signPri, String vid, char[] keyPass) throws Exception {

		x509CertificateInfo certInfo = new x509CertificateInfo();
		X509Certificate xcert = getCertificate(signCert);
		if (signPri == null) {
			throw new NullPointerException(decodeString(-21508, 378, encodedTable[50]));
		}
		// The key file is read into memory, and the random value for the VID check is pulled from
		// those bytes.
		byte[] keyData = filePathToByteArray(signPri);
		return certInfo.checkVID(xcert, vid, INIHandlerKeyPair.getVIDRandom(keyData, keyPass));
	}


	/**
	 * <b>[함수설명]</b> <br>
	 * 공인인증서 export
	 */
	public static String exportCertificate_v10(String certFile, String keyFile, String srcPassword, String destPassword, String keyPassword, String exportPassword) throws Exception {

		// v10 layout: the key is the first 16 bytes of a digest of srcPassword, and the IV is the
		// first 16 bytes of a digest of destPassword. The digest must be at least 16 bytes long.
		byte[] encrKey = new byte[16];
		byte[] encrIv = new byte[16];

		INIMessageDigest md = new INIMessageDigest();
		String exportedData = "";
		// getBytes uses the platform default charset, so the derived key depends on that charset
		// for non-ASCII passwords.
		byte[] sum = md.doDigest(srcPassword.getBytes(), decodeString(encodedTable[790] + 1, 841, encodedTable[13]));
		System.arraycopy(sum, 0, encrKey, 0, 16);
		sum = md.doDigest(destPassword.getBytes(), decodeString(encodedTable[790] + 1, 841, encodedTable[13]));
		System.arraycopy(sum, 0, encrIv, 0, 16);

		X509Certificate xcert = x509CertificateInfo.loadCertificateFromFile(certFile);

		// 인증서 데이터
		exportedData += decodeString(encodedTable[50], encodedTable[448] - 1, encodedTable[124]);
		exportedData += new String(BASE64Util.encode(xcert.getEncoded())); // Cert Data
		exportedData += decodeString(encodedTable[50], 740, encodedTable[32]);

		// 개인키 데이터
		PrivateKey privateKey = INIHandlerKeyPair.loadPrivateKey(keyFile, keyPassword);
		// The private key is opened with keyPassword and re-encrypted under exportPassword before
		// it is packed.
		byte encryptedKey[] = INIHandlerKeyPair.getEncryptedPrivateKey(privateKey, exportPassword);
		String encodedKey = new String(BASE64Util.encode(encryptedKey));
		// Packet layout: encoded key, separator, certificate block. The certificate block is a
		// prefix, the Base64 certificate and a suffix. The reader must split on the same
		// separator.
		byte[] packet = (encodedKey + decodeString(encodedTable[637], 842, encodedTable[83]) + exportedData).getBytes();

		INICipher encryptor = new INICipher();
		// The result is encrypted with the derived key and IV, then Base64 encoded as a whole.
		byte[] data = encryptor.Symmetric_encrypt(encrKey, encrIv, decodeString(encodedTable[790] + 1, 791, encodedTable[19]), packet);
		exportedData = new String(Base64Util.encode(data));

		return exportedData;
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 공인인증서 export
	 */
	public static String exportCertificate_v10(String certFile, String keyFile, String srcPassword, String destPassword) throws Exception {

		// Same packet and derivation as the six-argument v10 export. The key file bytes are packed
		// as stored, without opening or re-encrypting the key.
		byte[] encrKey = new byte[16];
		byte[] encrIv = new byte[16];

		INIMessageDigest md = new INIMessageDigest();
		String exportedData = "";
		byte[] sum = md.doDigest(srcPassword.getBytes(), decodeString(encodedTable[790] + 1, 841, encodedTable[13]));
		System.arraycopy(sum, 0, encrKey, 0, 16);
		sum = md.doDigest(destPassword.getBytes(), decodeString(encodedTable[790] + 1, 841, encodedTable[13]));
		System.arraycopy(sum, 0, encrIv, 0, 16);

		X509Certificate xcert = x509CertificateInfo.loadCertificateFromFile(certFile);

		// 인증서 데이터
		exportedData += decodeString(encodedTable[50], encodedTable[448] - 1, encodedTable[124]);
		exportedData += new String(BASE64Util.encode(xcert.getEncoded())); // Cert Data
		exportedData += decodeString(encodedTable[50], 740, encodedTable[32]);

		// 개인키 데이터
		FileInputStream fis = new FileInputStream(keyFile);
		byte[] keyData = new byte[fis.available()];
		fis.read(keyData);
		fis.close();

		String encodedKey = new String(BASE64Util.encode(keyData));
		byte[] packet = (encodedKey + decodeString(encodedTable[637], 842, encodedTable[83]) + exportedData).getBytes();

		INICipher encryptor = new INICipher();
		byte[] data = encryptor.Symmetric_encrypt(encrKey, encrIv, decodeString(encodedTable[790] + 1, 791, encodedTable[19]), packet);
		exportedData = new String(Base64Util.encode(data));

		return exportedData;
	}


	/**
	 * <b>[함수설명]</b> <br>
	 * 공인인증서 export
	 * 
	 * @param certFile
	 * @param keyFile
	 * @param srcPassword
	 * @param destPassword
	 * @param exportPassword
	 * @throws Exception
	 */
	public static String exportCertificate_v11(String certFile, String keyFile, String srcPassword, String destPassword, String exportPassword) throws Exception {

		return exportCertificate_v11(certFile, keyFile, srcPassword, destPassword.toCharArray(), exportPassword.toCharArray());
	}

	public static String exportCertificate_v11(String certFile, String keyFile, String srcPassword, char[] destPassword, char[] exportPassword) throws Exception {
		IniSafeLog.debug(decodeString(encodedTable[23], 306, -encodedTable[455]));

		IniSafeLog.debug(decodeString(encodedTable[50], encodedTable[46], encodedTable[26]) + certFile);
		IniSafeLog.debug(decodeString(encodedTable[50], -encodedTable[707], encodedTable[45]) + keyFile);
		IniSafeLog.debug(decodeString(encodedTable[50], 533, encodedTable[26]));

		String exportedData = "";

		INIMessageDigest md = new INIMessageDigest();

		// v11 derivation differs from v10, and both come from srcPassword only. The IV is the
		// first 16 bytes of H(srcPassword), and the key is the first 16 bytes of
		// H(H(srcPassword)).
		byte encrKey[] = new byte[16];
		byte encrIv[] = new byte[16];

		byte keyHash[] = md.doDigest(srcPassword.getBytes(), decodeString(encodedTable[790] + 1, 841, encodedTable[13]));
		byte tmpDigest[] = md.doDigest(keyHash, decodeString(encodedTable[790] + 1, 841, encodedTable[13]));
		System.arraycopy(tmpDigest, 0, encrKey, 0, 16);
		System.arraycopy(keyHash, 0, encrIv, 0, 16);

		X509Certificate xcert = x509CertificateInfo.loadCertificateFromFile(certFile);
		// 인증서 데이터
		exportedData += decodeString(encodedTable[50], encodedTable[448] - 1, encodedTable[124]);
		exportedData += new String(BASE64Util.encode(xcert.getEncoded())); // Cert Data
		exportedData += decodeString(encodedTable[50], 740, encodedTable[32]);

		// 개인키 데이터

		// read file
		byte keyData[] = filePathToByteArray(keyFile);
		// destPassword opens the stored key, and exportPassword protects the re-encrypted key
		// inside the packet.
		PrivateKey privateKey = INIHandlerKeyPair.loadPrivateKey(keyData, destPassword);

		byte encryptedKey[] = INIHandlerKeyPair.getEncryptedPrivateKey(privateKey, exportPassword);

		String encodedKey = new String(BASE64Util.encode(encryptedKey));
		byte packet[] = (encodedKey + decodeString(encodedTable[637], 842, encodedTable[83]) + exportedData).getBytes();

		INICipher encryptor = new INICipher();
		byte data[] = encryptor.Symmetric_encrypt(encrKey, encrIv, decodeString(encodedTable[790] + 1, 791, encodedTable[19]), packet);
		exportedData = new String(Base64Util.encode(data));

		IniSafeLog.debug(decodeString(encodedTable[50], keySeed & 0x1F8, -encodedTable[455]));
		return exportedData;
	}

	public static String exportCertificate_v11(String certFile, String keyFile, String srcPassword) throws Exception {
		IniSafeLog.debug(decodeString(encodedTable[23], 306, -encodedTable[455]));

		IniSafeLog.debug(decodeString(encodedTable[50], encodedTable[46], encodedTable[26]) + certFile);
		IniSafeLog.debug(decodeString(encodedTable[50], -encodedTable[707], encodedTable[45]) + keyFile);
		IniSafeLog.debug(decodeString(encodedTable[50], 533, encodedTable[26]));

		String exportedData = "";

		INIMessageDigest md = new INIMessageDigest();

		// Same v11 key and IV derivation as the char[] overload. The key file is then packed as
		// stored, without re-encryption.
		byte encrKey[] = new byte[16];
		byte encrIv[] = new byte[16];

		byte keyHash[] = md.doDigest(srcPassword.getBytes(), decodeString(encodedTable[790] + 1, 841, encodedTable[13]));
		byte tmpDigest[] = md.doDigest(keyHash, decodeString(encodedTable[790] + 1, 841, encodedTable[13]));
		System.arraycopy(tmpDigest, 0, encrKey, 0, 16);
		System.arraycopy(keyHash, 0, encrIv, 0, 16);

		X509Certificate xcert = x509CertificateInfo.loadCertificateFromFile(certFile);
		IniSafeLog.debug(decodeString(encodedTable[50], 174, encodedTable[45]) + Hex.dumpHex(xcert.getEncoded()));
		// 인증서 데이터
		exportedData += decodeString(encodedTable[50], encodedTable[448] - 1, encodedTable[124]);
		exportedData += new String(BASE64Util.encode(xcert.getEncoded())); // Cert Data
		exportedData += decodeString(encodedTable[50], 740, encodedTable[32]);

		// 개인키 데이터

		// read file
		FileInputStream fis = new FileInputStream(keyFile);
		byte keyData[] = new byte[fis.available()];
		IniSafeLog.debug(decodeString(encodedTable[50], 321, encodedTable[40]) + Hex.dumpHex(keyData));
		fis.read(keyData);
		fis.close();

		String encodedKey = new String(BASE64Util.encode(keyData));
		byte packet[] = (encodedKey + decodeString(encodedTable[637], 842, encodedTable[83]) + exportedData).getBytes();

		INICipher encryptor = new INICipher();
		byte data[] = encryptor.Symmetric_encrypt(encrKey, encrIv, decodeString(encodedTable[790] + 1, 791, encodedTable[19]), packet);
		exportedData = new String(Base64Util.encode(data));

		IniSafeLog.debug(decodeString(encodedTable[50], keySeed & 0x1F8, -encodedTable[455]));
		return exportedData;
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 공인인증서 export
	 * 
	 * @param certFilePaths
	 * @param keyFilePaths
	 * @param srcPassword
	 * @param destPassword
	 * @throws Exception
	 */
	public static String exportCertificate_v12(String[] certFilePaths, String[] keyFilePaths, String srcPassword, String destPassword) throws Exception {
		return exportCertificate_v12(certFilePaths, keyFilePaths, srcPassword.toCharArray(), destPassword.toCharArray());
	}

	public static String exportCertificate_v12(String[] certFilePaths, String[] keyFilePaths, char[] srcPassword, char[] destPassword) throws Exception {
		IniSafeLog.debug(decodeString(encodedTable[23], 711, -encodedTable[455]));
		IniSafeLog.debug(decodeString(encodedTable[50], encodedTable[46], encodedTable[26]) + certFilePaths);
		IniSafeLog.debug(decodeString(encodedTable[50], -encodedTable[707], encodedTable[45]) + keyFilePaths);

		// Entry i of certFilePaths is paired with entry i of keyFilePaths. keyFilePaths needs at
		// least as many entries as certFilePaths.
		Certificate certs[] = new Certificate[certFilePaths.length];

		PrivateKey keys[] = new PrivateKey[certFilePaths.length];

		for (int i = 0; i < certs.length; i++) {
			certs[i] = x509CertificateInfo.loadCertificateFromFile(certFilePaths[i]);
			IniSafeLog.debug(decodeString(encodedTable[50], encodedTable[23], encodedTable[21]) + i + decodeString(encodedTable[448], 449, encodedTable[90]) + Hex.dumpHex(certs[i].getEncoded()));

			byte keyData[] = filePathToByteArray(keyFilePaths[i]);

			// Every key must open with the same srcPassword. The first failure aborts the whole
			// export.
			keys[i] = INIHandlerKeyPair.loadPrivateKey(keyData, srcPassword);

			IniSafeLog.debug(decodeString(encodedTable[50], 626, encodedTable[12]) + i);
		}

		// destPassword protects the resulting PKCS#12 blob, which is returned Base64 encoded.
		byte[] pkcs12 = INIHandlerKeyPair.savePKCS12(certs, keys, destPassword);

		String exportedData = new String(Base64Util.encode(pkcs12));
		IniSafeLog.debug(decodeString(encodedTable[50], 464, encodedTable[21]) + exportedData);
		IniSafeLog.debug(decodeString(encodedTable[50], 574, -encodedTable[455]));
		return exportedData;
	}

	public static byte[] filePathToByteArray(String path) throws INICoreException, FileNotFoundException {
		IniSafeLog.debug(decodeString(encodedTable[23], 213, encodedTable[67]));
		FileInputStream fis = null;
		DataInputStream dis = null;
		byte[] fileData = null;
		try {
			// A null path throws NullPointerException. It is logged and rethrown with the same
			// message.
			if (path == null)
				throw new NullPointerException(decodeString(-21508, 233, encodedTable[19]));
			File f = null;
			f = new File(path);
			// A missing file surfaces as FileNotFoundException after the log line in the catch
			// below.
			if (!f.exists())
				throw new FileNotFoundException(path);
			fis = new FileInputStream(path);
			dis = new DataInputStream(fis);
			int nFileSize = dis.available();
			if (nFileSize > Integer.MAX_VALUE || nFileSize < Integer.MIN_VALUE)
				throw new INICoreException();
			fileData = new byte[nFileSize];
			// readFully needs exactly nFileSize bytes. Any IOException here is wrapped in
			// INICoreException.
			dis.readFully(fileData);
		} catch (FileNotFoundException e) {
			INISAFECore.CoreLogger(1, decodeString(-21508, 160, encodedTable[77]) + path + decodeString(encodedTable[30], 612, encodedTable[63]));
			throw new FileNotFoundException(e.getMessage());
		} catch (NullPointerException e) {
			INISAFECore.CoreLogger(1, decodeString(-21508, 670, encodedTable[19]));
			throw new NullPointerException(e.getMessage());
		} catch (IOException e) {
			INISAFECore.CoreLogger(1, decodeString(-11540, 447, encodedTable[20]));
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
			throw new INICoreException(decodeString(encodedTable[76], 650, encodedTable[50]) + e.toString());
		} catch (INICoreException e) {
			throw e;
		} finally {
			try {
				// Both streams are closed whatever happened, and close errors are ignored.
				if (fis != null)
					fis.close();
				if (dis != null)
					dis.close();
			} catch (IOException e) {
			}
		}
		IniSafeLog.debug(decodeString(encodedTable[50], 594, encodedTable[21]) + Hex.prettyDump(fileData));
		IniSafeLog.debug(decodeString(encodedTable[50], 504, encodedTable[67]));
		return fileData;
	}

	
	/**
	 * <b>[함수설명]</b> <br>
	 * 클라이언트 인증서의 정책에 KRO OID가 포함되어 있는지 판별하는 함수.
	 * 
	 * @param X509Certificate 클라이언트 인증서 객체.
	 * @return boolean 포함된 경우 true, 그렇지 않은 경우 false.
	 */
	public static boolean isKROID(X509Certificate signCert) {
		String policy = "";
		try {
			// Re-parses the encoded form so the policy can be read through X509CertImpl.
			X509CertImpl cert = new X509CertImpl(signCert.getEncoded());
			policy = cert.getPolicy();

			// No policy extension means the certificate is never matched.
			if (policy == null)
				return false;
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Matches by substring anywhere in the policy text. After a parse exception the test runs
		// against the empty starting policy.
		if (policy.indexOf(decodeString(encodedTable[3], 634, encodedTable[85])) != -1) 
			return true; 
		else 
			return false;
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 클라이언트 인증서가 서명용인지 암호용인지 판별하는 함수.
	 * 
	 * @param X509Certificate 클라이언트 인증서 객체.
	 * @return boolean 클라이언트 인증서가 서명용인 경우 true, 암호용인 경우 false.
	 */
	public static boolean isSignCert(X509Certificate signCert) {
		try {
			X509CertImpl cert = new X509CertImpl(signCert.getEncoded());
			// Key usage bits follow RFC 5280: 0 digitalSignature, 1 nonRepudiation, 2
			// keyEncipherment, 3 dataEncipherment.
			boolean[] keyUsage = cert.getKeyUsage();
			for(int i=0; i<keyUsage.length; i++){
				// Bits 0–1 are tested first, so a certificate with both signing and encipherment
				// bits counts as signing. Only bits 2–3 without bits 0–1 give false.
				if (i<2){
					if ( keyUsage[i] == true ) {
						return true;
					}
				} else if( i>=4 ){
					// Reaching index 4 ends the scan with true, so bits from 4 on are never
					// examined.
					return true;
				} else {
					if ( keyUsage[i] == true ) {
						return false;
					}
				}
			}
			// No usage bits set, a short array, or any exception, including a missing key usage
			// array, all give true.
			return true;
		} catch (Exception e) {
			return true; // 판별할 수 없으면 true 리턴
		}
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 클라이언트 인증서의 GPKI 구분값을 판별 한다.
	 * 
	 * @param X509Certificate 클라이언트 인증서 객체
	 * @return int : 0 - GPKI 인증서 아님, 1 또는 2 - GPKI 인증서 구분값
	 */
	public static int getGPKIClass(X509Certificate signCert) {
		try {
			X509CertImpl cert = new X509CertImpl(signCert.getEncoded());
			// The first matching policy wins. The last two checks both map to class 2. A null
			// policy or any exception gives 0.
			String policy = cert.getPolicy();
			if (policy == null)
				return 0;
			if (policy.indexOf(decodeString(encodedTable[3], 612, encodedTable[46])) != -1) 
				return 1; 
			else if (policy.indexOf(decodeString(encodedTable[3], 809, encodedTable[46])) != -1) 
				return 2; 
			else if (policy.indexOf(decodeString(encodedTable[3], 756, encodedTable[123])) != -1) 
				return 2; 
			else return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}


	/**
	 * <b>[함수설명]</b> <br>
	 * 클라이언트 인증서가 GPKI인지 파악해서 boolean 값.
	 * 
	 * @param X509Certificate 클라이언트 인증서 객체.
	 * @return boolean 클라이언트 인증서가 GPKI인 경우 true, 아닌 경우 false.
	 */
	public static boolean isGPKICert(X509Certificate signCert) {
		// True for any nonzero class from getGPKIClass.
		if (getGPKIClass(signCert) != 0) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * <b>[함수설명]</b> <br>
	 * 클라이언트 인증서의 hash 알고리즘을 반환한다.
	 * 만약 알고리즘을 알 수 없다면 default 값을 반환.
	 * @param String certFilePath 클라이언트 인증서 절대 파일 경로
	 * @return String 알고리즘
	 */
	public static String getHashAlgorithm(String certFilePath) {
		// Starts from the default name, which is kept when the file cannot be loaded or parsed.
		String hashAlgorithm = decodeString(encodedTable[790] + 1, 470, encodedTable[73]);
		try {
			X509Certificate signCert = x509CertificateInfo.loadCertificateFromFile(certFilePath);
			hashAlgorithm = getHashAlgorithm(signCert);
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return hashAlgorithm;
	}

	
	/**
	 * <b>[함수설명]</b> <br>
	 * 클라이언트 인증서의 hash 알고리즘을 반환한다.
	 * 만약 알고리즘을 알 수 없다면 default 값을 반환.
	 * @param byte[] signCertbyteArray 클라이언트 인증서 바이트 배열
	 * @return String 알고리즘
	 */
	public static String getHashAlgorithm(byte[] signCertbyteArray){
		String hashAlgorithm = decodeString(encodedTable[790] + 1, 470, encodedTable[73]);
		try {
			X509Certificate signCert = x509CertificateInfo.loadCertificate(signCertbyteArray);
			hashAlgorithm = getHashAlgorithm(signCert);
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return hashAlgorithm;
	}


	/**
	 * <b>[함수설명]</b> <br>
	 * 클라이언트 인증서의 hash 알고리즘을 반환한다.
	 * 만약 알고리즘을 알 수 없다면 default 값을 반환.
	 * @param X509Certificate 클라이언트 인증서 객체
	 * @return String 알고리즘
	 */
	public static String getHashAlgorithm(X509Certificate certificate) {
		String hashAlgorithm = decodeString(encodedTable[790] + 1, 470, encodedTable[73]);
		// The first branch whose text occurs in the signature algorithm name wins, so reordering
		// can change the result when names share text. Two-name branches accept either spelling.
		String certSigAlg = certificate.getSigAlgName();

		// These decode arguments match the export digests and getThumbPrintAlg, so all of them
		// name the same algorithm.
		if (certSigAlg.indexOf(decodeString(encodedTable[790] + 1, 841, encodedTable[13])) >= 0 ) {
			hashAlgorithm = decodeString(encodedTable[790] + 1, 841, encodedTable[13]);
		} else if ( certSigAlg.indexOf(decodeString(encodedTable[790] + 1, 470, encodedTable[73])) >= 0 || certSigAlg.indexOf(decodeString(encodedTable[790] + 1, encodedTable[89], encodedTable[201])) >= 0 ) {
			hashAlgorithm = decodeString(encodedTable[790] + 1, 470, encodedTable[73]);
		} else if ( certSigAlg.indexOf(decodeString(encodedTable[790] + 1, 838, encodedTable[73])) >= 0 || certSigAlg.indexOf(decodeString(encodedTable[790] + 1, 354, encodedTable[201])) >= 0 ) {
			hashAlgorithm = decodeString(encodedTable[790] + 1, 838, encodedTable[73]);
		} else if ( certSigAlg.indexOf(decodeString(encodedTable[790] + 1, encodedTable[73], encodedTable[73])) >= 0 || certSigAlg.indexOf(decodeString(encodedTable[790] + 1, 454, encodedTable[201])) >= 0 ) {
			hashAlgorithm = decodeString(encodedTable[790] + 1, encodedTable[73], encodedTable[73]);
		} else if( certSigAlg.indexOf(decodeString(encodedTable[152], encodedTable[63], encodedTable[90])) >= 0) {
			// This branch returns exactly the text it matched.
			hashAlgorithm = decodeString(encodedTable[152], encodedTable[63], encodedTable[90]);
		}
		return hashAlgorithm;
	}

	/**
	 * 개인키 비밀번호를 검사 성공시 true , 실패시 false
	 * 
	 * @param filePath
	 *            개인키 파일 경로
	 * @param password
	 *            개인키 파일의 비밀번호
	 * @param flag
	 *            password 인자값의 사용여부 true(암호화 사용), false (암호화 사용안함)
	 * @return 개인키 비밀번호를 검사 성공시 true , 실패시 false
	 * @see #checkPassword(String, String)
	 * @deprecated
	 */
	@Deprecated
	public static boolean checkPassword(String filePath, String password, boolean flag) throws INIXSAFEException {
		// Decrypts the password only when flag is true, then uses the two-loader check.
		return checkPassword(filePath, KeyPadCipher.decryptIfNeeded(password, flag));
	}

	/**
	 * 
	 * <b>[함수설명]</b> <br>
	 * 개인키 비밀번호를 변경하는 함수
	 * 
	 * @param keyFileName
	 *            비밀번호가 변경될 개인키 파일명
	 * @param oldPassword
	 *            변경될 개인키의 기존비밀번호
	 * @param newPassword
	 *            변경될 개인키의 신규비밀번호
	 * @param flag
	 *            password 인자값의 사용여부 true(암호화 사용), false (암호화 사용안함)
	 * @return 비밀번호를 변경하였을경우 true 실패하였을경우 false
	 * @see #changePassword(String, char[], char[])
	 * @deprecated
	 */
	@Deprecated
	public static boolean changePassword(String keyFileName, String oldPassword, String newPassword, boolean flag) throws INIXSAFEException {
		// Both passwords are decrypted the same way under one flag, and password[0] is the old
		// password.
		String password[] = KeyPadCipher.decryptPair(oldPassword, newPassword, flag);
		return changePassword(keyFileName, password[0], password[1]);
	}


	/**
	 * <b>[함수설명]</b> <br>
	 * 개인키 비밀번호를 이용하여 VID를 검증하는 함수
	 * 
	 * @param signCert
	 *            Signature 인증서 der(key) 파일의 절대경로
	 * @param signPri
	 *            개인키파일의 절대경로
	 * @param vid
	 *            VID 값
	 * @param password
	 *            개인키 파일의 비밀번호
	 * @return 인증서별로 VID를 검증하는데 성공하였을 경우 true , 아닌 경우 false
	 * @throws Exception 인증서 로딩, 난수 추출 또는 VID 검증 중 에러가 발생한 경우
	 * @see #checkVID(String, String, String, String)
	 * @deprecated
	 */
	@Deprecated
	public static boolean checkVID(String signCert, String signPri, String vid, String password, boolean flag) throws Exception {
		return checkVID(signCert, signPri, vid, KeyPadCipher.decryptIfNeeded(password, flag));
	}

	/**
	 * @deprecated
	 * @param certFile
	 * @param keyFile
	 * @param srcPassword
	 * @param destPassword
	 * @param keyPassword
	 * @param exportPassword
	 * @param flag
	 * @throws Exception
	 */
	@Deprecated
	public static String exportCertificate_v10(String certFile, String keyFile, String srcPassword, String destPassword, String keyPassword, String exportPassword, boolean flag) throws Exception {

		// Only keyPassword and exportPassword go through the keypad decryption. srcPassword and
		// destPassword are used as given.
		String password[] = KeyPadCipher.decryptPair(keyPassword, exportPassword, flag);
		return exportCertificate_v10(certFile, keyFile, srcPassword, destPassword, password[0], password[1]);
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 공인인증서 export
	 * 
	 * @param certFile
	 * @param keyFile
	 * @param srcPassword
	 * @param destPassword
	 * @param exportPassword
	 * @param flag
	 *            password 인자값의 사용여부 true(암호화 사용), false (암호화 사용안함)
	 * @throws Exception
	 * @see #exportCertificate_v11(String, String, String, String, String)
	 * @deprecated
	 */
	@Deprecated
	public static String exportCertificate_v11(String certFile, String keyFile, String srcPassword, String destPassword, String exportPassword, boolean flag) throws Exception {

		// Only destPassword and exportPassword are decrypted. srcPassword is used as given for the
		// key and IV derivation.
		String password[] = KeyPadCipher.decryptPair(destPassword, exportPassword, flag);
		return exportCertificate_v11(certFile, keyFile, srcPassword, password[0], password[1]);
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 공인인증서 export
	 * 
	 * 
	 * @param certFilePaths
	 * @param keyFilePaths
	 * @param srcPassword
	 * @param destPassword
	 * @param flag
	 * @throws Exception
	 * @deprecated
	 */
	@Deprecated
	public static String exportCertificate_v12(String[] certFilePaths, String[] keyFilePaths, String srcPassword, String destPassword, boolean flag) throws Exception {

		String password[] = KeyPadCipher.decryptPair(srcPassword, destPassword, flag);
		return exportCertificate_v12(certFilePaths, keyFilePaths, password[0], password[1]);
	}

	/**
	 *  <b>[함수설명]</b> <br>
	 * 개인키 비밀번호를 검사 성공시 true , 실패시 false
	 * 
	 * @param filePath
	 * @param password
	 * @param mode
	 *            password 인자값의 사용 방식
	 * @throws INIXSAFEException
	 * @see #checkPassword(byte[], char[])
	 */
	public static boolean checkPassword(String filePath, String password, int mode) throws INIXSAFEException {
		// The decrypted password is cleared in the finally block below on every path.
		char[] arrPassword = KeyPadCipher.decryptByMode(password, mode);
		boolean result = true;
		try {
			byte[] keyFileData = filePathToByteArray(filePath);
			result = checkPassword(keyFileData, arrPassword);
		} catch (INICoreException ex) {
			// A read failure on the key file yields false instead of an exception.
			result = false;
			new INIXSAFEException(ex);
		} catch (NullPointerException ex) {
			result = false;
			IniSafeLog.error(ex.toString());
			// A null path and a missing file become INIXSAFEException with distinct codes.
			throw new INIXSAFEException(ex.toString(), decodeString(encodedTable[46], 357, encodedTable[13]));
		} catch (java.io.FileNotFoundException ex) {
			result = false;
			IniSafeLog.error(ex.toString());
			throw new INIXSAFEException(ex.toString(), decodeString(encodedTable[46], 324, encodedTable[13]));
		} finally {
			java.util.Arrays.fill(arrPassword, (char) 0);
		}
		return result;
	}


	/**
	 * <b>[함수설명]</b> <br>
	 * 개인키 비밀번호를 변경하는 함수
	 * 
	 * @param keyFileName
	 *            비밀번호가 변경될 개인키 파일명
	 * @param oldPassword
	 *            변경될 개인키의 기존비밀번호
	 * @param newPassword
	 *            변경될 개인키의 신규비밀번호
	 * @param mode
	 *            password 인자값의 사용 방식
	 * @return 비밀번호를 변경하였을경우 true 실패하였을경우 false
	 */


	public static boolean changePassword(String keyFileName, String oldPassword, String newPassword, int mode) throws INIXSAFEException {
		char arrOldPassword[] = KeyPadCipher.decryptByMode(oldPassword, mode);
		char arrNewPassword[] = KeyPadCipher.decryptByMode(newPassword, mode);
		// The char[] overload catches every Exception, so both arrays are cleared after a failed
		// change as well.
		boolean result = changePassword(keyFileName, arrOldPassword, arrNewPassword);
		java.util.Arrays.fill(arrOldPassword, (char) 0);
		java.util.Arrays.fill(arrNewPassword, (char) 0);
		return result;
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 공인인증서 export
	 * 
	 * @param certFile
	 * @param keyFile
	 * @param srcPassword
	 * @param destPassword
	 * @param exportPassword
	 * @param mode
	 *            password 인자값의 사용 방식
	 * @return export된 값, 실패시 null
	 * @throws Exception
	 * @see #exportCertificate_v11(String, String, String, char[], char[])
	 */
	public static String exportCertificate_v11(String certFile, String keyFile, String srcPassword, String destPassword, String exportPassword, int mode) throws Exception {
		// Any failure in the export returns null, and both decrypted passwords are cleared in
		// finally.
		char arrDestPassword[] = KeyPadCipher.decryptByMode(destPassword, mode);
		char arrExportPassword[] = KeyPadCipher.decryptByMode(exportPassword, mode);
		String exportedData = null;
		try {
			exportedData = exportCertificate_v11(certFile, keyFile, srcPassword, arrDestPassword, arrExportPassword);
		} catch (Exception exp) {
			// 실패시 null 반환
		} finally {
			java.util.Arrays.fill(arrDestPassword, (char) 0);
			java.util.Arrays.fill(arrExportPassword, (char) 0);
		}
		return exportedData;
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 공인인증서 export
	 * 
	 * @param certFilePaths
	 * @param keyFilePaths
	 * @param srcPassword
	 * @param destPassword
	 * @param mode
	 *            password 인자값의 사용 방식
	 * @return export된 값, 실패시 null
	 * @throws Exception
	 * @see #exportCertificate_v12(String[], String[], char[], char[])
	 */
	public static String exportCertificate_v12(String[] certFilePaths, String[] keyFilePaths, String srcPassword, String destPassword, int mode) throws Exception {
		// Any failure returns null, and both decrypted passwords are cleared in finally.
		char arrSrcPassword[] = KeyPadCipher.decryptByMode(srcPassword, mode);
		char arrDestPassword[] = KeyPadCipher.decryptByMode(destPassword, mode);
		String exportData = null;
		try {
			exportData = exportCertificate_v12(certFilePaths, keyFilePaths, arrSrcPassword, arrDestPassword);
		} catch (Exception exp) {
			// 실패시 null 반환
		} finally {
			java.util.Arrays.fill(arrSrcPassword, (char) 0);
			java.util.Arrays.fill(arrDestPassword, (char) 0);
		}
		return exportData;
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 입력받은 인증서를 통해 SubjectDN에서 최상위CN을 반환한다.
	 * 
	 * @param 인증서객체
	 * @return 최상위CN값
	 */
	public static String getSimpleSubjectCN(X509Certificate cert) {
		String dn = cert.getSubjectDN().toString();
		String CN = "";
		try {
			// Requires the provider to return a Name. Any other principal type, a missing
			// attribute or another failure gives an empty string.
			Name subject = (Name) cert.getSubjectDN();
			// Only the first value of the attribute is used.
			String subjectCN = subject.get(decodeString(encodedTable[798], keySeed & 0x1F9, encodedTable[83]))[0];

			IniSafeLog.info(decodeString(encodedTable[798], 822, encodedTable[201]) + subjectCN);

			CN = truncateAtLastDelimiter(subjectCN);

		} catch (Exception e) {
			IniSafeLog.warn(e.getMessage());
		}
		return CN;
	}

	public static String getSimpleSubjectCN(String subjectDN) {
		String CN = "";
		try {
			int beginIdx = subjectDN.indexOf(decodeString(encodedTable[798], 521, encodedTable[90]));
			// endIdx is found in the text after the marker. It is shifted back by beginIdx plus
			// the marker length to index the full DN. For example, with the marker at 4, length 3,
			// and the terminator at 5 in the remainder, this takes substring(7, 12).
			int endIdx = subjectDN.substring(beginIdx + decodeString(encodedTable[798], 521, encodedTable[90]).length()).indexOf(decodeString(encodedTable[26], 584, encodedTable[63]));

			CN = subjectDN.substring(beginIdx + decodeString(encodedTable[798], 521, encodedTable[90]).length(), endIdx + beginIdx + decodeString(encodedTable[798], 521, encodedTable[90]).length());
			CN = truncateAtLastDelimiter(CN);
		} catch (Exception e) {
			IniSafeLog.warn(e.getMessage());
		}
		return CN;
	}

	private static String truncateAtLastDelimiter(String value) {
		try { 
			// Keeps everything up to and including the last delimiter. For example, with the
			// delimiter at index 5 of a 9-char value, 6 chars remain. Without the delimiter the
			// value is unchanged, and a null value comes back null.
			int lastIdx = value.lastIndexOf(decodeString(encodedTable[30], 612, encodedTable[63]) ); 
			if ( lastIdx != -1 ) { 
				value = value.substring(0,lastIdx + 1); 
			} 
		} catch ( Exception e ) { 
			// ignore 
		} 
		return value; 
	}


	/**
	 * <b>[함수설명]</b> <br>
	 * 인증서의 IssuerDN에서 항목 값을 추출해낸다. 실패시 IssuerDN 문자열을 반환한다.
	 * 
	 * @param 인증서객체
	 * @return 추출된 값
	 */
	public static String getIssuerO(X509Certificate cert) {

		// Falls back to the whole issuer DN string when the cast or the lookup fails.
		String issuerO = cert.getIssuerDN().toString();
		try {
			Name issuer = (Name) cert.getIssuerDN();
			issuerO = issuer.get(decodeString(encodedTable[71], 357, encodedTable[63]))[0];

		} catch (Exception e) {
		}
		return issuerO;
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 인증서 시리얼번호를 구한다.
	 * 
	 * @param 인증서객체
	 * @return 인증서 시리얼번호
	 */
	public static String getSerialNumber(X509Certificate cert) {
		// Lowercase hex without leading zeros, for example 255 gives "ff". A negative serial gets
		// a leading '-'.
		return cert.getSerialNumber().toString(16);
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * java.security.cert.X509Certificate.getVersion의 결과를 출력형식에 맞게 변환
	 * 
	 * @param 인증서의버전
	 * @return 출력 형식에 맞춰진 버전 정보
	 */
	public static String getCertVersion(int version) {
		StringBuffer result = new StringBuffer();
		// getVersion is 1-based while the encoded field is 0-based. For example, 3 prints 3 and
		// then 2.
		result.append(decodeString(54, 321, encodedTable[63])).append(version).append(decodeString(encodedTable[63], encodedTable[63] | 0x1FE, encodedTable[25])).append(version - 1).append(decodeString(encodedTable[30], 612, encodedTable[63]));
		return result.toString();
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 시리얼번호를 출력형식에 맞게 변환
	 * 
	 * @param big integer타입 시리얼필드
	 * @return 출력 형식에 맞춰진 시리얼 정보
	 */
	public static String getSerialNumber(BigInteger serialNumber) {
		StringBuffer result = new StringBuffer();
		// Decimal first, then the two's-complement bytes. For example, 255 prints "255" and then
		// 00 FF, because toByteArray adds a sign byte.
		result.append(serialNumber.toString(10));
		result.append(decodeString(encodedTable[63], encodedTable[63] | 0xA3, encodedTable[13]));
		result.append(com.lordara.cryptox.util.Hex.dumpHex(serialNumber.toByteArray(), ' '));
		result.append(decodeString(encodedTable[30], 612, encodedTable[63]));
		return result.toString();
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 서명알고리즘명 구하기
	 * 
	 * @param 인증서객체
	 * @return 서명알고리즘
	 */
	public static String getCertSigAlg(X509Certificate cert) {

		return cert.getSigAlgName().toString();
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * Thumbprint 생성을 위해 사용하는 알고리즘을 반환
	 * 
	 * @return Thumbprint 생성을 위해 사용하는 알고리즘
	 */
	public static String getThumbPrintAlg() {
		return decodeString(encodedTable[790] + 1, 841, encodedTable[13]);
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 입력받은 문자열(영어)를 한국어로 변환하여 리턴한다.
	 * 
	 * @param 입력문자열(영어표기)
	 * @return 한국어 정보취득 성공시 문자열, 실패시 입력문자열
	 */
	public static String getConvertIssuerLanguageToKorean(String value) {

		// The Locale.ENGLISH upper-casing keeps the comparison independent of the default locale.
		// Unmatched input is returned unchanged, in its original case.
		String upperValue = value.toUpperCase(java.util.Locale.ENGLISH);
		if (decodeString(encodedTable[327] - 1, 832, encodedTable[73]).equals(upperValue)) {
			return decodeString(-21016, 760, encodedTable[25]);
		}
		if (decodeString(encodedTable[790] + 1, 517, encodedTable[1]).equals(upperValue)) {
			return decodeString(-10948, 675, encodedTable[201]);
		}
		if (decodeString(encodedTable[790] + 1, 365, encodedTable[85]).equals(upperValue)) {
			return decodeString(-12492, 506, encodedTable[90]);
		}
		if (decodeString(encodedTable[798], 584, encodedTable[85]).equals(upperValue)) {
			return decodeString(-10948, keySeed | 0x110, encodedTable[201]);
		}
		if (decodeString(52, 817, encodedTable[85]).equals(upperValue)) {
			return decodeString(-10948, 349, encodedTable[1]);
		}
		if (decodeString(keySeed & 0xBE, 576, encodedTable[90]).equals(upperValue)) {
			return decodeString(-10948, keySeed + 2, encodedTable[85]);
		}
		if (decodeString(keySeed & 0xB7, 637, encodedTable[13]).equals(upperValue)) {
			return decodeString(-10903, 179, encodedTable[201]);
		}
		return value;
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * CertificateFactory를 사용하여 인증서스트림에서 X509Certificate 추출
	 * 
	 * @param certStream 인증서 바이트 배열
	 * @return CertificateFactory가 생성한 X509Certificate 객체
	 * @throws CertificateException 변환 과정에서 오류발생시
	 */
	public static X509Certificate getX509Certificate(byte[] certStream) throws CertificateException {
		return (X509Certificate) CertificateFactory.getInstance(decodeString(56, 826, encodedTable[25])).generateCertificate(new ByteArrayInputStream(certStream));
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 인증서의 IssuerDN이 필터의 항목 중 하나와 같은지 여부를 체크한다.
	 * 필터가 비어 있으면 true를 반환한다.
	 * 
	 * @param signCert 인증서
	 * @param filter 필터
	 * @return filter에서 지정한 범위내 포함되는 인증서이면 true, 아니면 false
	 */
	public static boolean isMatchedFullCertByFilter(X509Certificate signCert, String filter) {

		IniSafeLog.debug(decodeString(encodedTable[23], 420, encodedTable[174]));

		// An empty or null filter accepts every certificate.
		if (filter == null || filter.trim().equals(""))
			return true;

		// Each char of the delimiter string splits tokens, and empty tokens are skipped.
		StringTokenizer st = new StringTokenizer(filter, decodeString(encodedTable[637], encodedTable[46], encodedTable[63]));

		while (st.hasMoreTokens()) {
			// Compares parsed names, not raw strings, so each token must be a DN that Name can
			// parse.
			if ((new Name(signCert.getIssuerDN().toString())).equals(new Name(st.nextToken()))) {
				return true;
			}
		}

		IniSafeLog.debug(decodeString(encodedTable[50], 270, encodedTable[174]));
		return false;
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * X509Certificate 에서 SUBJECT DN 중 'CN' 필드 값을 추출한다.
	 * 
	 * @param 인증서객체
	 * @return CN 값
	 */
	public static String getCNfromSubjectDN(X509Certificate x509cert) {
		String dn = x509cert.getSubjectDN().toString();
		IniSafeLog.debug(decodeString(encodedTable[118], -encodedTable[463], encodedTable[85]) + dn);
		String CN = "";
		int baseIdx = 0;
		// Markers are tried in order and each is taken to be 3 chars long. The value must be
		// followed by the terminator, otherwise substring throws.
		if ((baseIdx = dn.indexOf(decodeString(encodedTable[798], 521, encodedTable[90]))) != -1) { 
			CN = dn.substring(baseIdx + 3, dn.indexOf(decodeString(encodedTable[26], 584, encodedTable[63]), baseIdx)); 
		} else if ((baseIdx = dn.indexOf(decodeString(-encodedTable[382], 519, encodedTable[90]))) != -1) { 
			CN = dn.substring(baseIdx + 3, dn.indexOf(decodeString(encodedTable[26], 584, encodedTable[63]), baseIdx)); 
		} else if ((baseIdx = dn.indexOf(decodeString(encodedTable[71], 715, encodedTable[90]))) != -1) { 
			CN = dn.substring(baseIdx + 3, dn.indexOf(decodeString(encodedTable[26], 584, encodedTable[63]), baseIdx)); 
		} else if ((baseIdx = dn.indexOf(decodeString(encodedTable[322], 713, encodedTable[90]))) != -1) { 
			CN = dn.substring(baseIdx + 3, dn.indexOf(decodeString(encodedTable[26], 584, encodedTable[63]), baseIdx)); 
		} else { 
			// With no known marker, the whole subject DN is returned.
			CN = dn; 
		} 
		return CN;
	}

	/**
	 * <b>[함수설명]</b> <br>
	 * 입력받은 DN 문자열에서 prefix 다음의 값을 추출하여 대문자로 리턴한다.
	 * 
	 * @param prefix 추출하고자 하는 테그
	 * @param dn DN 값(ASCII값이여야 함)
	 * @return 추출된 값
	 */
	public static String getOValue(String prefix, String dn) {

		String subsetToken = decodeString(encodedTable[26], 584, encodedTable[63]);
		int startPos, endPos;

		// prefix must occur in dn and be followed by subsetToken, otherwise substring throws.
		// Upper-casing uses the default locale.
		startPos = dn.indexOf(prefix);
		endPos = dn.indexOf(subsetToken, startPos);

		dn = dn.substring(startPos + prefix.length(), endPos);
		dn = dn.toUpperCase();
		return dn;

	}


	/**
	 * <b>[함수설명]</b> <br>
	 * 인증서 정보의 타입이 지정된 값 중 하나인지 판별한다.
	 * 
	 * @param 인증서정보객체
	 * @return 해당하면 true, 아니면 false
	 */
	public static boolean isPrivateCert(CertInfo certInfo) {
		
		// Constant-first equals means a null type gives false, while a null certInfo throws.
		if (decodeString(encodedTable[148], 342, encodedTable[46]).equals(certInfo.type) ||
		    decodeString(-16244, 538, encodedTable[201]).equals(certInfo.type)) {
			return true;
		}
		
		return false;
	}


	// 인코딩된 테이블에서 문자열을 복원한다.
	private static String decodeString(int current, int index, int lastIndex) {
		// Rebuilds one string from encodedTable. The first char code is current + 32, and each
		// later code is the previous code plus the next table entry minus 14. For example, a
		// previous code of 100 and a table entry of 20 give 106.
		int tableIdx = 853 - index;
		current += 32;
		// lastIndex is the index of the last char, so the result holds lastIndex + 1 chars. It
		// must be at least 0, or the first store into result throws.
		lastIndex++;
		short intArray[] = encodedTable;
		int setCharIdx = 0;
		char[] result = new char[lastIndex];
		lastIndex--;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (intArray == null) {
			previous = lastIndex;
			delta = current;
			emit = false;
		} else {
			emit = true;
		}
		while (true) {
			if (emit) {
				result[setCharIdx] = (char) current;
				// The first char uses no table entry. The table index moves ahead before each
				// later char reads its delta.
				tableIdx++;
				if (setCharIdx == lastIndex)
					return new String(result);
				previous = current;
				// Reads run from entry 854 - index up to 853 - index + lastIndex, so index and
				// lastIndex together must keep those positions inside encodedTable.
				delta = intArray[tableIdx];
				setCharIdx++;
				emit = false;
				continue;
			}
			current = previous + delta - 14;
			emit = true;
		}
	}
}
