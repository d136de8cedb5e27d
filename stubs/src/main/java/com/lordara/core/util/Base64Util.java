// Stand-in for the vendor's core Base64Util, which can't be had.
package com.lordara.core.util;

import java.io.IOException;
import java.util.Base64;

/**
 * Standard Base64 (no line breaks on encode; whitespace and line breaks are skipped on decode).
 */
public class Base64Util {

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
