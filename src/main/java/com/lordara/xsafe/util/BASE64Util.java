// SKELETON
package com.lordara.xsafe.util;
public class BASE64Util {
	public static byte[] encode(byte[] d) { throw new UnsupportedOperationException(); }
	public static byte[] encode(byte[] d, boolean w, int n) { throw new UnsupportedOperationException(); }
}
