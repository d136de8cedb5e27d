// SKELETON stand-in
package com.lordara.core.util;
public class Base64Util {
	public static byte[] encode(byte[] d) throws java.io.IOException { throw new UnsupportedOperationException(); }
	public static byte[] decode(byte[] d) throws java.io.IOException { throw new UnsupportedOperationException(); }
}
