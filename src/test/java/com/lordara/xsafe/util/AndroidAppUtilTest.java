/*
 * Tests two static helpers of AndroidAppUtil. isSignatureVerify is checked with a key pair and
 * signature made in the test, using the key algorithm that the helper itself asks the JCA for.
 * getMessageDigestList is checked against digests computed directly with MessageDigest.
 */
package com.lordara.xsafe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.Signature;

import com.lordara.provider.crypto.LordaraProvider;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App signature check and signature digests. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAppUtilTest {

	/**
	 * Encodes to a byte array rather than a String, because isSignatureVerify takes its signature
	 * and public key as Base64 bytes.
	 */
	private static byte[] b64(byte[] b) {
		return Base64.getEncoder().encode(b);
	}

	@Test
	public void signatureVerifiesForTheDataSignedAndNotForTamperedData() throws Exception {
		Security.removeProvider(LordaraProvider.NAME); // isSignatureVerify must find it without help
		// the public-key algorithm the code asks the provider for
		String keyAlg = JcaSpy.watch(() -> AndroidAppUtil.isSignatureVerify(new byte[1], new byte[0], new byte[0], "x"))
				.first("KeyFactory");
		// The probe call above gets dummy arguments, and JcaSpy.watch ignores its failure. Only
		// the first KeyFactory algorithm it looked up is kept, so the pair matches what the helper
		// will decode.
		KeyPair kp = KeyPairGenerator.getInstance(keyAlg).generateKeyPair();
		// Follows the JCA naming for digest-with-key signatures: "SHA256with" followed by the key
		// algorithm.
		String sigAlg = "SHA256with" + keyAlg;
		byte[] data = "app package".getBytes(StandardCharsets.UTF_8);
		java.security.Signature signer = java.security.Signature.getInstance(sigAlg);
		signer.initSign(kp.getPrivate());
		signer.update(data);
		byte[] sig = b64(signer.sign());
		byte[] pub = b64(kp.getPublic().getEncoded());
		assertTrue(AndroidAppUtil.isSignatureVerify(data, sig, pub, sigAlg));
		// Flipping the low bit of the first byte changes the data by one bit, so the same
		// signature and key must now fail.
		data[0] ^= 1;
		assertFalse(AndroidAppUtil.isSignatureVerify(data, sig, pub, sigAlg));
	}

	@Test
	public void digestListHoldsBase64DigestOfEachSignature() throws Exception {
		byte[] a = { 1, 2, 3 }, b = { 4, 5 };
		Signature[] sigs = { new Signature(a), new Signature(b) };
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		assertEquals(Arrays.asList(new String(b64(md.digest(a))), new String(b64(md.digest(b)))),
				AndroidAppUtil.getMessageDigestList("SHA-256", sigs));
		// "SHA256" without the hyphen must give the same list, so the helper accepts both
		// spellings of the digest name.
		assertEquals(AndroidAppUtil.getMessageDigestList("SHA-256", sigs), AndroidAppUtil.getMessageDigestList("SHA256", sigs));
	}
}
