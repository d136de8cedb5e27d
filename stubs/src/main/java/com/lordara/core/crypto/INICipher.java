// Stand-in for the vendor's INICipher (symmetric and RSA encryption), which can't be had.
package com.lordara.core.crypto;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import com.lordara.cryptox.spec.CryptoxSecretKeySpec;
import com.lordara.provider.crypto.LordaraProvider;

/**
 * Encryption through the JCA providers (BouncyCastle is registered when absent). The transformation
 * names arrive from the callers and are looked up as they are.
 */
public class INICipher {

	public INICipher() {
		LordaraProvider.addAsProvider();
	}

	public byte[] Symmetric_encrypt(byte[] key, byte[] iv, String alg, byte[] data) throws Exception {
		return symmetric(Cipher.ENCRYPT_MODE, key, iv, alg, data);
	}

	public byte[] Symmetric_encrypt(SecretKey key, byte[] iv, String alg, byte[] data) throws Exception {
		return symmetric(Cipher.ENCRYPT_MODE, key.getEncoded(), iv, alg, data);
	}

	public byte[] Symmetric_decrypt(byte[] key, byte[] iv, String alg, byte[] data) throws Exception {
		return symmetric(Cipher.DECRYPT_MODE, key, iv, alg, data);
	}

	public byte[] Symmetric_decrypt(SecretKey key, byte[] iv, String alg, byte[] data) throws Exception {
		return symmetric(Cipher.DECRYPT_MODE, key.getEncoded(), iv, alg, data);
	}

	/** A fresh random key for the bare algorithm name alg. */
	public com.lordara.cryptox.SecretKey Symmetric_makeSessionKey(String alg) throws Exception {
		return new CryptoxSecretKeySpec(KeyGenerator.getInstance(alg).generateKey().getEncoded(), alg);
	}

	/** The given bytes as a key for alg. */
	public com.lordara.cryptox.SecretKey Symmetric_makeSessionKey(byte[] key, String alg) throws Exception {
		return new CryptoxSecretKeySpec(key, alg);
	}

	public byte[] Asymmetric_encrypt(PublicKey key, String alg, byte[] data) throws Exception {
		return asymmetric(Cipher.ENCRYPT_MODE, key, alg, null, data);
	}

	public byte[] Asymmetric_encrypt(PublicKey key, String alg, String hash, byte[] data) throws Exception {
		return asymmetric(Cipher.ENCRYPT_MODE, key, alg, hash, data);
	}

	public byte[] Asymmetric_encrypt(PrivateKey key, String alg, byte[] data) throws Exception {
		return asymmetric(Cipher.ENCRYPT_MODE, key, alg, null, data);
	}

	public byte[] Asymmetric_encrypt(PrivateKey key, String alg, String hash, byte[] data) throws Exception {
		return asymmetric(Cipher.ENCRYPT_MODE, key, alg, hash, data);
	}

	public byte[] Asymmetric_decrypt(PrivateKey key, String alg, byte[] data) throws Exception {
		return asymmetric(Cipher.DECRYPT_MODE, key, alg, null, data);
	}

	/** The IV is used (its first block) only when the transformation names a mode other than ECB. */
	private static byte[] symmetric(int mode, byte[] key, byte[] iv, String alg, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(alg);
		String[] parts = alg.split("/");
		SecretKeySpec spec = new SecretKeySpec(key, parts[0]);
		int block = cipher.getBlockSize();
		if (iv != null && block > 0 && parts.length > 1 && parts[1].length() > 0 && !parts[1].equalsIgnoreCase("ECB")) {
			byte[] first = new byte[block];
			System.arraycopy(iv, 0, first, 0, Math.min(block, iv.length));
			cipher.init(mode, spec, new IvParameterSpec(first));
		} else {
			cipher.init(mode, spec);
		}
		return cipher.doFinal(data);
	}

	/**
	 * With a hash and an OAEP transformation, OAEP runs with that hash for the digest and MGF1 (a padding
	 * named by its OAEP version, "OAEPnnPadding", is JCA's OAEPPadding).
	 */
	private static byte[] asymmetric(int mode, Key key, String alg, String hash, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(hash == null ? alg : alg.replaceFirst("(?i)OAEP\\d+Padding$", "OAEPPadding"));
		if (hash != null && alg.toUpperCase().contains("OAEP")) {
			String h = INIMessageDigest.jcaName(hash);
			cipher.init(mode, key, new OAEPParameterSpec(h, "MGF1", new MGF1ParameterSpec(h), PSource.PSpecified.DEFAULT));
		} else {
			cipher.init(mode, key);
		}
		return cipher.doFinal(data);
	}
}
