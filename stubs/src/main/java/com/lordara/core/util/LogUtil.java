// SKELETON stand-in
package com.lordara.core.util;
public class LogUtil {
	public static void writeStackTrace(Object logger, Throwable t) { throw new UnsupportedOperationException(); }
}
