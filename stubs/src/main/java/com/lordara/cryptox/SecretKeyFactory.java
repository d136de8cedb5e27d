// Stand-in for the vendor's cryptox SecretKeyFactory, which can't be had.
package com.lordara.cryptox;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.PBEKeySpec;

import com.lordara.cryptox.spec.CryptoxSecretKeySpec;
import com.lordara.provider.crypto.LordaraProvider;

/**
 * A javax.crypto.SecretKeyFactory of the named provider. A PBE spec without salt gives a key made
 * straight from the password characters, also for a PBE scheme name that no installed provider
 * offers a factory for.
 */
public class SecretKeyFactory {

	private final String algorithm;
	private final javax.crypto.SecretKeyFactory factory;

	private SecretKeyFactory(String algorithm, javax.crypto.SecretKeyFactory factory) {
		this.algorithm = algorithm;
		this.factory = factory;
	}

	public static SecretKeyFactory getInstance(String algorithm, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		LordaraProvider.addAsProvider();
		if (Security.getProvider(provider) == null)
			throw new NoSuchProviderException(provider);
		try {
			return new SecretKeyFactory(algorithm, javax.crypto.SecretKeyFactory.getInstance(algorithm, provider));
		} catch (NoSuchAlgorithmException e) {
			return new SecretKeyFactory(algorithm, null);
		}
	}

	public SecretKey generateSecret(KeySpec spec) throws InvalidKeySpecException {
		if (spec instanceof PBEKeySpec && ((PBEKeySpec) spec).getSalt() == null) {
			byte[] raw = new String(((PBEKeySpec) spec).getPassword()).getBytes(StandardCharsets.UTF_8);
			return new CryptoxSecretKeySpec(raw, algorithm);
		}
		if (factory == null)
			throw new InvalidKeySpecException("no " + algorithm + " factory for this key spec");
		javax.crypto.SecretKey key = factory.generateSecret(spec);
		return new CryptoxSecretKeySpec(key.getEncoded(), key.getAlgorithm());
	}
}
