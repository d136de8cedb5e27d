// SKELETON
package com.lordara.xsafe.util;
public class Hex {
	public static String dumpHex(byte[] d) { throw new UnsupportedOperationException(); }
}
