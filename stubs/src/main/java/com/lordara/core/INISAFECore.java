// Stand-in for the vendor's INISAFECore (crypto core identity, mode and logger), which can't be had.
package com.lordara.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Versions of the stand-in core modules and the crypto change mode.
 */
public class INISAFECore {

	/** The core's logger (java.util.logging). */
	public static Logger CoreLogger = Logger.getLogger("com.lordara.core");

	private static boolean changeMode = false;

	/**
	 * Core 로그 기록 (level 1: error, 그 외: debug)
	 */
	public static void CoreLogger(int level, String msg) {
		CoreLogger.log(level == 1 ? Level.SEVERE : Level.FINE, msg);
	}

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
