// Stand-in for the vendor's cryptox Cipher, which can't be had.
package com.lordara.cryptox;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.provider.crypto.LordaraProvider;

/**
 * A javax.crypto.Cipher of the named provider. Keys are used by their raw bytes, for the algorithm
 * that the transformation names.
 */
public class Cipher {

	private final javax.crypto.Cipher cipher;
	private final String algorithm;

	private Cipher(javax.crypto.Cipher cipher, String transformation) {
		this.cipher = cipher;
		this.algorithm = transformation.split("/")[0];
	}

	public static Cipher getInstance(String transformation, String provider) throws GeneralSecurityException {
		LordaraProvider.addAsProvider();
		return new Cipher(javax.crypto.Cipher.getInstance(transformation, provider), transformation);
	}

	public void init(int mode, SecretKey key) throws GeneralSecurityException {
		cipher.init(mode, new SecretKeySpec(key.getEncoded(), algorithm));
	}

	public void init(int mode, SecretKey key, IvParameterSpec iv) throws GeneralSecurityException {
		cipher.init(mode, new SecretKeySpec(key.getEncoded(), algorithm), iv);
	}

	public byte[] doFinal(byte[] data) throws GeneralSecurityException {
		return cipher.doFinal(data);
	}
}
