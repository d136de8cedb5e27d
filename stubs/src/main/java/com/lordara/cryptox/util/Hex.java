// Stand-in for the vendor's cryptox Hex, which can't be had.
package com.lordara.cryptox.util;

/**
 * Hex text of bytes.
 */
public class Hex {

	/** Lower-case hex, no separator. */
	public static String dumpHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** Lower-case hex, bytes separated by sep (e.g. "01 a3 ff"). */
	public static String dumpHex(byte[] data, char sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(String.format("%02x", data[i] & 0xff));
		}
		return sb.toString();
	}

	/** Multi-line dump: offset, then 16 bytes a line. */
	public static String prettyDump(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int off = 0; off < data.length; off += 16) {
			byte[] line = new byte[Math.min(16, data.length - off)];
			System.arraycopy(data, off, line, 0, line.length);
			sb.append(String.format("%08x: ", off)).append(dumpHex(line, ' ')).append('\n');
		}
		return sb.toString();
	}
}
