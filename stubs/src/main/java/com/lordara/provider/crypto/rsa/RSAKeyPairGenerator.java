// Stand-in for the vendor's RSA key pair generator, which can't be had.
package com.lordara.provider.crypto.rsa;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * RSA key pairs from the JDK.
 */
public class RSAKeyPairGenerator {

	private final KeyPairGenerator rsa;

	public RSAKeyPairGenerator() {
		try {
			rsa = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @param keysize key size in bits */
	public void initialize(int keysize) {
		rsa.initialize(keysize);
	}

	public KeyPair generateKeyPair() {
		return rsa.generateKeyPair();
	}
}
