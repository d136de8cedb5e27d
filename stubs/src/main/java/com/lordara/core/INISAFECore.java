// Stand-in for the vendor's INISAFECore (crypto core identity and mode), which can't be had.
package com.lordara.core;

/**
 * Versions of the stand-in core modules and the crypto change mode.
 */
public class INISAFECore {

	private static boolean changeMode = false;

	public static Object CoreLogger;

	public static void CoreLogger(int level, String msg) { throw new UnsupportedOperationException(); }

	/**
	 * Crypto 모드 변경 여부 설정
	 * @param isMultiSpec 변경 여부
	 */
	public static void setChangeMode(boolean isMultiSpec) {
		changeMode = isMultiSpec;
	}

	/**
	 * @return 현재 Crypto 모드 변경 여부
	 */
	public static boolean isChangeMode() {
		return changeMode;
	}

	public static String getCryptoVersion() {
		return "4.0.0";
	}

	public static String getPKIVersion() {
		return "1.1.0";
	}

	public static String getVersion() {
		return "2.1.0";
	}
}
