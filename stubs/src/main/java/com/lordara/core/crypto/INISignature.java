// Stand-in for the vendor's INISignature, which can't be had.
package com.lordara.core.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import com.lordara.provider.crypto.LordaraProvider;

/**
 * Signatures through the JCA providers. Creating one registers {@link LordaraProvider}.
 */
public class INISignature {

	public INISignature() {
		LordaraProvider.addAsProvider();
	}

	/** Verifies sig over data with the full signature algorithm alg (e.g. "...withRSA"). */
	public boolean doVerify(PublicKey key, byte[] data, String alg, byte[] sig) throws Exception {
		Signature s = Signature.getInstance(alg);
		s.initVerify(key);
		s.update(data);
		return s.verify(sig);
	}

	/** The same with the arguments in the other order; any failure is a false answer. */
	public boolean doVerify(PublicKey key, byte[] data, byte[] sig, String alg) {
		try {
			return doVerify(key, data, alg, sig);
		} catch (Exception e) {
			return false;
		}
	}

	/** Signs data with the full signature algorithm alg. */
	public byte[] doSign(PrivateKey key, byte[] data, String alg) throws Exception {
		Signature s = Signature.getInstance(alg);
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	/**
	 * Signs data with the family sigAlg and the hash: a PSS family runs with that hash for the digest
	 * and MGF1; another family is used as "hash with family".
	 */
	public byte[] doSign(PrivateKey key, String sigAlg, byte[] data, String hash) throws Exception {
		String h = INIMessageDigest.jcaName(hash);
		Signature s;
		if (sigAlg.toUpperCase().contains("PSS")) {
			s = Signature.getInstance(sigAlg);
			s.setParameter(new PSSParameterSpec(h, "MGF1", new MGF1ParameterSpec(h),
					MessageDigest.getInstance(h).getDigestLength(), 1));
		} else {
			try {
				s = Signature.getInstance(h.replace("-", "") + "with" + sigAlg);
			} catch (NoSuchAlgorithmException e) {
				// a family named with its version digits ("XXX15"): the family without them
				s = Signature.getInstance(h.replace("-", "") + "with" + sigAlg.replaceFirst("\\d+$", ""));
			}
		}
		s.initSign(key);
		s.update(data);
		return s.sign();
	}
}
