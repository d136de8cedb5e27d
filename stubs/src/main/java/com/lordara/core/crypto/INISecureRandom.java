// Stand-in for the vendor's INISecureRandom, which can't be had.
package com.lordara.core.crypto;

import java.security.SecureRandom;

/**
 * Random bytes from the JDK's SecureRandom.
 */
public class INISecureRandom {

	private final SecureRandom random = new SecureRandom();

	public byte[] doSecureRandom(int n) throws Exception {
		byte[] out = new byte[n];
		random.nextBytes(out);
		return out;
	}
}
