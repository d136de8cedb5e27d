// Stand-in for the vendor's INIMessageDigest, which can't be had.
package com.lordara.core.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.lordara.provider.crypto.LordaraProvider;

/**
 * Message digests through the JCA providers.
 */
public class INIMessageDigest {

	public INIMessageDigest() {
		LordaraProvider.addAsProvider();
	}

	public byte[] doDigest(byte[] data, String alg) throws Exception {
		return MessageDigest.getInstance(jcaName(alg)).digest(data);
	}

	/** A hash name as JCA knows it: "XXX256" spellings without a hyphen become "XXX-256" when only that is known. */
	static String jcaName(String alg) {
		LordaraProvider.addAsProvider();
		try {
			MessageDigest.getInstance(alg);
			return alg;
		} catch (NoSuchAlgorithmException e) {
			String hyphen = alg.replaceFirst("^([A-Za-z]+)(\\d)", "$1-$2");
			try {
				MessageDigest.getInstance(hyphen);
				return hyphen;
			} catch (NoSuchAlgorithmException e2) {
				return alg;
			}
		}
	}
}
