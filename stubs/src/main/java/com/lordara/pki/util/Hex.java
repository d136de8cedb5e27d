// Stand-in for the vendor's pki Hex, which can't be had.
package com.lordara.pki.util;

/**
 * Hex text of bytes.
 */
public class Hex {

	/** Lower-case hex, no separator. */
	public static String dumpHex(byte[] data) {
		return com.lordara.cryptox.util.Hex.dumpHex(data);
	}
}
