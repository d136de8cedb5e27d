// Stand-in for the vendor's core LogUtil, which can't be had.
package com.lordara.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes stack traces to the core logger.
 */
public class LogUtil {

	public static void writeStackTrace(Logger logger, Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(t), t);
	}
}
