// Stand-in helper for the vendor's cryptox key objects, which can't be had: raw bytes as a cryptox SecretKey.
package com.lordara.cryptox.spec;

import javax.crypto.spec.SecretKeySpec;

import com.lordara.cryptox.SecretKey;

/**
 * Raw key bytes for an algorithm, as a cryptox {@link SecretKey}.
 */
public class CryptoxSecretKeySpec extends SecretKeySpec implements SecretKey {

	private static final long serialVersionUID = 1L;

	public CryptoxSecretKeySpec(byte[] key, String algorithm) {
		super(key, algorithm);
	}
}
