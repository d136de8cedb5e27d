// Stand-in for the vendor's cryptox Cipher, which can't be had.
package com.lordara.cryptox;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.provider.crypto.LordaraProvider;

/**
 * A javax.crypto.Cipher of the named provider. Keys are used by their raw bytes, for the algorithm
 * that the transformation names; a key longer than the cipher takes (a password-only PBE key) is
 * used by its first block.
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
		init(mode, key, null);
	}

	public void init(int mode, SecretKey key, IvParameterSpec iv) throws GeneralSecurityException {
		byte[] raw = key.getEncoded();
		try {
			init(mode, raw, iv);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
			int block = cipher.getBlockSize();
			if (block <= 0 || raw.length <= block)
				throw e;
			init(mode, Arrays.copyOf(raw, block), iv);
		}
	}

	private void init(int mode, byte[] raw, IvParameterSpec iv) throws GeneralSecurityException {
		if (iv == null)
			cipher.init(mode, new SecretKeySpec(raw, algorithm));
		else
			cipher.init(mode, new SecretKeySpec(raw, algorithm), iv);
	}

	public byte[] doFinal(byte[] data) throws GeneralSecurityException {
		return cipher.doFinal(data);
	}
}
