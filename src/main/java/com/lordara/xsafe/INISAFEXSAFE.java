/*
 * Holds the product name, version, update date and short name as public static strings that decode
 * rebuilds at class load from the ENCODED byte table, which is declared first so it is filled
 * before those initializers run. getProductInfo logs a banner with the current time and returns a
 * framed banner of the same fields. The static setters pass log level and mode switches on to
 * IniSafeLog, INISAFECore and LordaraProvider. Both CheckLicense overloads hand their source and a
 * decoded string to a LicenseManager verifier and turn a LicenseException into false.
 */
package com.lordara.xsafe;

import com.lordara.core.INISAFECore;
import com.lordara.license.LicenseException;
import com.lordara.license.LicenseManager;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class INISAFEXSAFE {

	/**
	 * 인코딩된 문자열 데이터 (decode 에서 사용)
	 */
	private static final byte[] ENCODED = {57, 122, -122, 23, -5, 5, -10, 18, -5, 1, -19, 5, 18, -5, 1, -92, 92, -3, 25, -5,
			5, -10, 18, -5, 1, 37, -56, 5, 18, -5, 1, 0, 0, 0, 75, -31, 0, 31, -54, 0, 68, -72, 0, 46, -51, 0, 77, -83,
			0, 57, -25, 0, 51, 0, 0, 0, 0, 0, 0, 0, 0, 0, -54, -15, -13, -1, 10, -6, 1, 78, -41, -37, 8, -9, 79, -26,
			26, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 3, -9, 9, -9, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, -53, -27, 12, 3,
			-19, 15, 69, -36, -29, -19, 15, 69, -26, 26, 5, 18, -5, 1, 29, -34, 33, 2, -1, -7, 10, -3, 3, -4, 0, 0, 0,
			0, 0, 0, 0, 3, -35, -44, -1, -9, 7, 9, 2, -1, -12, 76, -59, 58, 9, -17, -8, 0, 2, 10, -5, 2, -1, -2, 19,
			-66, -23, 89, 0, -41, -5, 5, -11, 15, 2, -5, 40, -3, 0, 0, 0, 0, 0, 0, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 25, -25, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, -41, -5, 5, -10, 18, -5, 1, -19, 5, 18, -5, 1, 37,
			-70, -9, -3, 82, -42, 9, -21, 21, 33, 0, 0, 0, 0, 0, 0, 0, -3, 0, 0, 0, 0, 0, 0, 25, -22, 0, 0, 0, 0, 0, 0,
			0, 0, 0, -52, 11, -4, 8, 37, -26, 26, -27, -8, -3, 76, -84, 5, 79, -86, 17, -13, 9, 3, -19, 89, -76, 3, 6,
			-2, -9, -5, 14, 55, 0, 0, 0, 0, 0, 0, 0, 0, 0, -48, -34, 3, 11, -17, 18, -17, 84, -46, -19, -12, 8, 69, -26,
			26, 3};

	/**
	 * 제품명
	 */
	public static String ProductName = decode(63, ENCODED[358], ENCODED[143]);
	
	/**
	 * 제품 버전
	 */
	public static String ProductVersion = decode(ENCODED[211] - 1, ENCODED[1], ENCODED[5]);
	
	/**
	 * 업데이트 날짜
	 */
	public static String updateDate = decode(ENCODED[211], 157, ENCODED[72]);
	
	/**
	 * Android 환경 여부
	 */
	public static boolean isAndroid = false;
	
	/**
	 * 디버그 로그 설정
	 */
	public static boolean debug = false;
	
	/**
	 * 제품명 약어
	 */
	public static String PRODUCT_NAME_SHORT = decode(63, ENCODED[65], ENCODED[332]);
	
	/**
	 * 제품 정보를 로그에 출력하고 배너 문자열로 반환
	 * @return String
	 */
	public static String getProductInfo()
	{
		// The date pattern is itself produced by decode, so changing it means changing the table.
		SimpleDateFormat formatter = new SimpleDateFormat(decode(111, ENCODED[76], -ENCODED[321]));

		// The timestamp is the time of this call, not updateDate.
		String sDate = formatter.format(new Date());

		// The log line is written on every call, before the banner is built, and it is the only
		// output that carries the timestamp.
		IniSafeLog.info(decode(ENCODED[18], 215, 118) + sDate
			+ decode(ENCODED[31], -ENCODED[369], ENCODED[31]) + decode(-ENCODED[321], 355, ENCODED[18] - 1) + INISAFEXSAFE.ProductName
			+ decode(ENCODED[31], -ENCODED[369], ENCODED[31]) + decode(-ENCODED[321], -ENCODED[369], -ENCODED[369] >>> 1) + INISAFEXSAFE.ProductVersion
			+ decode(ENCODED[31], -ENCODED[369], ENCODED[31]) + decode(-ENCODED[321], -ENCODED[321] | 0x69, ENCODED[3]) + INISAFEXSAFE.updateDate
			+ decode(ENCODED[31], -ENCODED[369], ENCODED[31])
			+ decode(ENCODED[18], 165, ENCODED[52] - 1) + decode(ENCODED[18], -ENCODED[41], ENCODED[52] - 1));

		// The returned banner repeats the three product fields without the time, framed by the
		// same separator pieces as the log line in mirrored order.
		StringBuffer sb = new StringBuffer();
	    sb.append(decode(ENCODED[31], -ENCODED[369], ENCODED[31]));
	    sb.append(decode(ENCODED[18], -ENCODED[41], ENCODED[52] - 1));
	    sb.append(decode(ENCODED[18], ENCODED[18] | 0x162, ENCODED[9]) + INISAFEXSAFE.ProductName
	    	+ decode(-ENCODED[321], ENCODED[66], ENCODED[162]) + INISAFEXSAFE.ProductVersion
	    	+ decode(-ENCODED[321], ENCODED[66], ENCODED[162]) + INISAFEXSAFE.updateDate
	    	+ decode(-ENCODED[321], ENCODED[143], ENCODED[162]));
	    sb.append(decode(ENCODED[18], -ENCODED[41], ENCODED[52] - 1));
	    sb.append(decode(ENCODED[31], -ENCODED[369], ENCODED[31]));
		return sb.toString();
	}

    /**
     * 제품 버전 정보 반환
     * @return 제품 버전 정보
     */
	public String getVersion() {
    	// Reads the shared static field, which is public and non-final, so any assignment to it
    	// changes what every instance reports.
    	return ProductVersion;
    }
    
    /**
     * 제품 이름 반환
     * @return 제품 이름
     */
	public String getProductName() {
    	return ProductName;
    }

    public static INISAFEXSAFE xsafe = new INISAFEXSAFE();

    /**
     * Android인 경우 Logger 설정
     * @param isAndroid
     */
    public static void setAndroidLogger(boolean isAndroid) {
    	// Only stores the flag; no method in this class reads it.
    	INISAFEXSAFE.isAndroid = isAndroid; 
    }
    /**
     * 로그 레벨 설정
     * @param logLevel 로그 레벨
     */
    public static void setLogger(int logLevel) {
    	// The level is passed through unchecked.
    	IniSafeLog.setLevel(logLevel);
    }
    /**
     * true면 로그 레벨을 2로, 아니면 5로 설정
     * @param debugLogger
     */
    public static void setDebugLogger(boolean debugLogger) {
    	// This chooses only between the DEBUG and ERROR constants and leaves the debug field
    	// untouched.
    	if( debugLogger )
    		IniSafeLog.setLevel(IniSafeLog.DEBUG);
    	else
    		IniSafeLog.setLevel(IniSafeLog.ERROR);
    }
    
    /**
	 * 라이센스 파일을 통해 XSAFE의 라이센스 정품 여부 확인
	 * @param in 라이센스 스트림
	 * @return boolean 라이센스 정품이면 true, 아니면 false
	 */
	public static boolean CheckLicense(InputStream in) {
		try {
       	 	// doVerify reports failure by throwing LicenseException; reaching the next line means
       	 	// verification passed, while any other exception propagates to the caller.
       	 	LicenseManager.getVerifier(in, decode(ENCODED[69], 150, ENCODED[181])).doVerify();
       	 	return true;
        } catch(LicenseException le) {
        	// The failure is logged with its cause and then reported as false rather than thrown.
        	IniSafeLog.error(decode(60, 333, -ENCODED[321]), le);
        	return false;
        }
	}
	
	/**
	 * 라이센스 파일을 통해 XSAFE의 라이센스 정품 여부 확인
	 * @param licFileName 라이센스 파일명
	 * @return boolean 라이센스 정품이면 true, 아니면 false
	 */
	public static boolean CheckLicense(String licFileName) {
        try {
        	// Same verification as the stream overload, but the verifier reads the license by file
        	// name.
        	LicenseManager.getVerifier(licFileName, decode(ENCODED[69], 150, ENCODED[181])).doVerify();
        	return true;
		} catch(LicenseException le) {
			IniSafeLog.error(decode(60, 333, -ENCODED[321]), le);
			return false;
		}
	}
	
	/**
	 * Crypto 모드 변경 여부 설정
	 * @param isMultiSpec
	 */
	public static void setCryptoChangeMode(boolean isMultiSpec) {
		INISAFECore.setChangeMode(isMultiSpec);
	}
	
	/**
	 * Provider 모드 변경
	 */
	public static void changeMode() {
		LordaraProvider.changeMode();
	}

	/**
	 * ENCODED 테이블의 차분 값을 누적해 문자열을 복원
	 */
	private static String decode(int value, int index, int length) {
		byte[] table = INISAFEXSAFE.ENCODED;
		// The first output byte is value + 10.
		value += 10;
		int pos = 0;
		// The output holds length + 1 bytes.
		length++;
		// Together with the increment before each read, the first delta taken is table[index + 5].
		index += 4;
		byte[] out = new byte[length];
		int prev = 0;
		int delta = 0;
		int emit;
		if (table == null) {
			prev = length;
			delta = index;
			emit = 0;
		} else {
			emit = 1;
		}
		// The loop alternates two phases: write the current value and load the next delta, then
		// subtract that delta. For example, decode(v, i, 1) yields two chars, v + 10 and then v +
		// 10 - table[i + 5].
		while (true) {
			if (emit != 0) {
				index++;
				// The byte cast keeps only the low 8 bits, so intermediate values outside the byte
				// range wrap.
				out[pos] = (byte) value;
				if (++pos == length) {
					// The String(byte[], int hibyte) constructor with 0 puts each byte in the low
					// half of a char, so negative bytes become chars 128 to 255.
					return new String(out, 0);
				}
				prev = value;
				delta = table[index];
				emit = 0;
				continue;
			}
			value = prev - delta;
			emit = 1;
		}
	}

}
