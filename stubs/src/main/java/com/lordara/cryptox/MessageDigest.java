// Stand-in for the vendor's cryptox MessageDigest, which can't be had.
package com.lordara.cryptox;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import com.lordara.provider.crypto.LordaraProvider;

/**
 * Message digests of the named provider.
 */
public class MessageDigest {

	public static java.security.MessageDigest getInstance(String algorithm, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		LordaraProvider.addAsProvider();
		return java.security.MessageDigest.getInstance(algorithm, provider);
	}
}
