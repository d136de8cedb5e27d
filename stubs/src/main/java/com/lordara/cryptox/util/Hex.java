// SKELETON stand-in
package com.lordara.cryptox.util;
public class Hex {
	public static String dumpHex(byte[] d) { throw new UnsupportedOperationException(); }
	public static String dumpHex(byte[] d, char s) { throw new UnsupportedOperationException(); }
	public static String prettyDump(byte[] d) { throw new UnsupportedOperationException(); }
}
