/*
 * Writes messages to the Android log, each gated by the inherited checkLevel. One-argument
 * overloads build a tag from the caller's class and method by walking the stack, then pass it to
 * the tag-taking overload, which makes the Log call.
 */
package com.lordara.xsafe.util.mlog;

import android.util.Log;

import com.lordara.xsafe.util.IniSafeBaseLog;

public class IniSafeLog extends IniSafeBaseLog {

	/**
	 * Reads stack frame 4, past the stack-walk frames and the one-argument logging method that
	 * calls here, and joins class and method name between two one-character separators; if the
	 * walk throws, whatever was already appended is returned.
	 */
	protected static String getCallingClass() {
		StringBuffer sb = new StringBuffer();
		try {
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			sb.append(decodeChar(0, -1, 0)).append(trace[4].getClassName()).append(decodeChar(0, -1, 1));
			sb.append(trace[4].getMethodName());
		} catch (Exception e) {
		}
		return sb.toString();
	}
	
	public static void trace(String msg) {
		// The outer check skips the stack walk when this level is filtered out.
		if (checkLevel(TRACE)) 
    		trace(getCallingClass(), msg);
    }
	
	public static void trace(String tag, String msg) {
		if (checkLevel(TRACE)) 
    		Log.v(tag, msg);
    }
    
    public static void debug(String msg) {
		if(checkLevel(DEBUG))
    		debug(getCallingClass(), msg);
    }
    
	public static void debug(String tag, String msg) {
		if(checkLevel(DEBUG))
    		Log.d(tag, msg);
    }
	
	public static void info(String msg) {
		// The level is checked only in the two-argument overload, so the stack walk runs even when
		// info is filtered.
		info(getCallingClass(), msg);
	}

	public static void info(String tag, String msg) {
		if(checkLevel(INFO))
    		Log.i(tag, msg);
	}
	
	public static void warn(String msg) {
		if (checkLevel(WARN))
			warn(getCallingClass(), msg);
	}
	
	public static void warn(String tag, String msg) {
		if (checkLevel(WARN))
			Log.w(tag, msg);
	}
	
	public static void warn(String tag, String msg, Throwable t) {
		if (checkLevel(WARN))
			Log.w(tag, msg, t);
	}
	
    public static void error(String msg) {
		if (checkLevel(ERROR))
			error(getCallingClass(), msg);
    }
    
    public static void error(String tag, String msg) {
		if (checkLevel(ERROR))
			Log.e(tag, msg);
    }

    public static void error(String msg, Throwable t) {
		if (checkLevel(ERROR))
			error(getCallingClass(), msg, t);
    }
    
    public static void error(String tag, String msg, Throwable t) {
		if (checkLevel(ERROR))
			Log.e(tag, msg, t);
    }
	
    public static void fatal(String msg) {
		if (checkLevel(FATAL))
			fatal(getCallingClass(), msg);
    }
    
    /**
     * Fatal messages go out at error priority through Log.e.
     */
    public static void fatal(String tag, String msg) {
		if (checkLevel(FATAL))
			Log.e(tag, msg);
    }

    public static void fatal(String msg, Throwable t) {
		if (checkLevel(FATAL))
			fatal(getCallingClass(), msg, t);
    }
    
    public static void fatal(String tag, String msg, Throwable t) {
		if (checkLevel(FATAL))
			Log.e(tag, msg, t);
    }

    private static final byte[] tagBytes = new byte[]{5, -55, -80, 103};

    // Builds a one-character string from the given index
    private static String decodeChar(int key, int unused, int bits) {
        // Index 0 gives 91 and index 1 gives 93; the other arguments are not read.
        bits = 2 * bits + 91;

        byte[] myTagBytes = tagBytes;

        byte[] tagBytes = new byte[1];
        if (myTagBytes == null) bits = 3;
        tagBytes[0] = (byte) bits;

        // A high byte of 0 makes the single char equal to the byte value.
        return new String(tagBytes, 0);
    }
}
