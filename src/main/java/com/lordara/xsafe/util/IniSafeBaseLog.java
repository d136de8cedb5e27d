/*
 * Holds a global log level and helpers for log output: checkLevel accepts a message level at or
 * above the set level unless that level is negative, as OFF is, and getCallingClass names the
 * class and method four frames up a fresh stack trace.
 */
package com.lordara.xsafe.util;

public class IniSafeBaseLog {
	public static final int OFF = -1;
	public static final int TRACE = 1;
	public static final int DEBUG = 2;
	public static final int INFO = 3;
	public static final int WARN = 4;
	public static final int ERROR = 5;
	public static final int FATAL = 6;
	private static final byte[] DECODE_TABLE = {89, 98, -15, -49};

	private static int logLevel = INFO;

	public static void setLevel( int level ) {
		logLevel = level;
	}
	
	protected static boolean checkLevel( int level ) {
		// With the default INFO (3), WARN (4) passes and DEBUG (2) does not.
		if ( logLevel >= 0 && ( level - logLevel >= 0 ) ) {
			return true;
		}
		return false;
	}
	
	protected static String getCallingClass() {
		StringBuffer sb = new StringBuffer();
		try {
			throw new Exception();
		} catch ( Exception e ) {
			try {
				StackTraceElement el[] = e.getStackTrace();
				// Frame 4 depends on call depth; with a shorter stack the error is swallowed and
				// an empty or partial string returns.
				sb.append( decodeChar(-1, 0, 1) )
				  .append( el[ 4 ].getClassName() )							// class name
				  .append( decodeChar(-1, 0, 0) );
				sb.append( el[ 4 ].getMethodName() );						// method name
			} catch ( Exception ex ) {}
		}
		return sb.toString();
	}

	// Decodes a single obfuscated character.
	private static String decodeChar( int seed, int offset, int index ) {
		// The char code is 93 - 2 * index: index 1 gives 91, index 0 gives 93.
		int value = 93 - 2 * index;
		byte[] table = DECODE_TABLE;
		byte[] tmp = new byte[1];
		if ( table == null ) {
			value = -2;
		}
		tmp[0] = (byte) value;
		return new String(tmp, 0);
	}
}
