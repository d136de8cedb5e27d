// SKELETON stand-in
package com.lordara.pki.util;
public class Hex {
	public static String dumpHex(byte[] d) { throw new UnsupportedOperationException(); }
}
