// Stand-in for the vendor's cryptox Base64Util, which can't be had.
package com.lordara.cryptox.util;

import java.io.IOException;
import java.util.Base64;

/**
 * Standard Base64; encode can wrap lines at 64 characters, decode skips whitespace and line breaks.
 */
public class Base64Util {

	public static byte[] encode(byte[] data) throws IOException {
		return encode(data, false);
	}

	public static byte[] encode(byte[] data, boolean wrapLines) throws IOException {
		return (wrapLines ? Base64.getMimeEncoder(64, new byte[] { '\n' }) : Base64.getEncoder()).encode(data);
	}

	public static byte[] decode(byte[] data) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
