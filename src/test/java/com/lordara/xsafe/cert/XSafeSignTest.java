/*
 * Tests XSafeSign's CMS signing with Bouncy Castle as the relying party. Each result is Base64 CMS
 * SignedData that verify decodes and checks signer by signer against the certificates it carries
 * and the expected digest OID, returning the set of signer subjects. pki builds one CA, two users
 * and a data file on its first call and keeps them in static fields, so every test calls it first
 * and all tests share one temp folder. The signature and hash overrides are static in XSafeSign,
 * so clearOverrides resets them after each test and later tests see the certificate's own hash
 * again.
 */
package com.lordara.xsafe.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.xsafe.TestPki;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XSafeSignTest {

	private static final String PW = "a1b2c3d4!";
	private static final String DN = "CN=홍길동()0012345,OU=personal4IB,OU=yessign,O=yessign,C=KR";
	private static final String SHA256 = NISTObjectIdentifiers.id_sha256.getId();
	private static final byte[] DATA = "이체 100,000원".getBytes();
	private static TestPki.Ca ca;
	private static TestPki.User user, other;
	private static File root, dataFile;

	/**
	 * Builds the shared fixtures only on the first call; a non-null ca means they already exist.
	 */
	private static void pki() throws Exception {
		if (ca != null)
			return;
		root = Files.createTempDirectory("xsign").toFile();
		ca = TestPki.ca("CN=yessignCA Class 2,OU=AccreditedCA,O=yessign,C=KR");
		user = TestPki.user(root, "yessign", ca, DN, TestPki.YESSIGN_PERSONAL, null, PW);
		other = TestPki.user(root, "yessign", ca, "CN=김철수()0067890,OU=personal4IB,OU=yessign,O=yessign,C=KR", TestPki.YESSIGN_PERSONAL, null, PW);
		dataFile = TestPki.write(new File(root, "data.txt"), DATA);
	}

	@After
	public void clearOverrides() {
		XSafeSign.setSignatureHashAlg("");
		XSafeSign.setSignatureAlg("");
	}

	/** Verifies every signer as a relying party would (content supplied when detached); returns the signer certificates' subjects. */
	private static Set<String> verify(byte[] b64, byte[] detached, String hashOid, int signers) throws Exception {
		// b64 is Base64 text held as bytes, the form XSafeSign returns.
		byte[] der = Base64.getDecoder().decode(b64);
		// For a detached signature the content is supplied separately; otherwise it is read from
		// the encapsulated data.
		CMSSignedData sd = detached == null ? new CMSSignedData(der) : new CMSSignedData(new CMSProcessableByteArray(detached), der);
		// Checks the form: the signature carries its content exactly when no detached content is
		// given.
		assertEquals(detached != null, new CMSSignedData(der).getSignedContent() == null);
		assertEquals(signers, sd.getSignerInfos().size());
		Set<String> subjects = new HashSet<String>();
		for (SignerInformation si : sd.getSignerInfos()) {
			// Each signer's certificate is looked up by signer ID among the certificates in the
			// signature, so a signature that lacks its certificate fails here.
			X509CertificateHolder h = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(h)));
			// The digest OID is checked for every signer, including signers that addSign added.
			assertEquals(hashOid, si.getDigestAlgOID());
			subjects.add(h.getSubject().toString());
		}
		return subjects;
	}

	/**
	 * Only valid for encapsulated signatures, because getSignedContent is null for detached ones.
	 */
	private static byte[] content(byte[] b64) throws Exception {
		return (byte[]) new CMSSignedData(Base64.getDecoder().decode(b64)).getSignedContent().getContent();
	}

	/**
	 * Subjects are compared in Bouncy Castle's X500Name string form, the same form verify
	 * collects.
	 */
	private static String subject(X509Certificate c) throws Exception {
		return new X509CertificateHolder(c.getEncoded()).getSubject().toString();
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void signEncapsulatesDataWithCertificateHashOrOverride() throws Exception {
		pki();
		String cert = user.certFile.getPath(), key = user.keyFile.getPath();
		// Byte-array form built from the file contents; the path and X509Certificate forms below
		// must encapsulate the same data.
		byte[] s = XSafeSign.sign(bytes(user.certFile), bytes(user.keyFile), PW, DATA, KeyPadCipher.MODE_NONE);
		// No override is set, so the digest is the certificate's own hash, SHA-256.
		assertEquals(Set.of(subject(user.cert)), verify(s, null, SHA256, 1));
		assertArrayEquals(DATA, content(s));
		assertArrayEquals(DATA, content(XSafeSign.sign(cert, key, PW, new String(DATA), KeyPadCipher.MODE_NONE)));
		assertArrayEquals(DATA, content(XSafeSign.sign(user.cert, key, PW, DATA, KeyPadCipher.MODE_NONE)));

		String oid = "1.2.410.200004.1.100";
		// The given OID becomes the signed content type, and the digest stays SHA-256.
		s = XSafeSign.sign(bytes(user.certFile), bytes(user.keyFile), PW, DATA, oid, false, false);
		verify(s, null, SHA256, 1);
		assertEquals(oid, new CMSSignedData(Base64.getDecoder().decode(s)).getSignedContentTypeOID());

		// The override accepts "SHA512" here and "SHA-384" in authSign's test.
		XSafeSign.setSignatureHashAlg("SHA512");
		verify(XSafeSign.sign(cert, key, PW, DATA, KeyPadCipher.MODE_NONE), null, NISTObjectIdentifiers.id_sha512.getId(), 1);
		// With RSAandMGF1 the signature algorithm becomes RSASSA-PSS, while the SHA-512 override
		// still sets the digest.
		XSafeSign.setSignatureAlg("RSAandMGF1");
		s = XSafeSign.sign(cert, key, PW, DATA, false);
		verify(s, null, NISTObjectIdentifiers.id_sha512.getId(), 1);
		SignerInformation si = new CMSSignedData(Base64.getDecoder().decode(s)).getSignerInfos().iterator().next();
		assertEquals(PKCSObjectIdentifiers.id_RSASSA_PSS.getId(), si.getEncryptionAlgOID());
	}

	@Test
	public void authSignSignsValueWithContentTypeAndMatchingDn() throws Exception {
		pki();
		String cert = user.certFile.getPath(), key = user.keyFile.getPath(), oid = "1.2.410.200004.1.101";
		// A 20-byte random value is signed as the content, under its own content-type OID.
		byte[] ac = TestPki.random(20);
		XSafeSign.setSignatureHashAlg("SHA-384");
		byte[] s = XSafeSign.authSign(cert, key, PW, ac, oid, KeyPadCipher.MODE_NONE);
		verify(s, null, NISTObjectIdentifiers.id_sha384.getId(), 1);
		assertArrayEquals(ac, content(s));
		assertEquals(oid, new CMSSignedData(Base64.getDecoder().decode(s)).getSignedContentTypeOID());

		// no setter on this path: the certificate's own hash; the DN matches by meaning, not spelling
		String dn = DN.toLowerCase().replace(",", ", ");
		s = XSafeSign.authSign(cert, key, PW, ac, oid, dn, "info", true, KeyPadCipher.MODE_NONE);
		verify(s, null, SHA256, 1);
		assertArrayEquals(ac, content(s));
		// A 14-digit string in the argument that held "info" above still yields a signature over
		// ac.
		assertArrayEquals(ac, content(XSafeSign.authSign(cert, key, PW, ac, oid, dn, "20250101000000", false)));
	}

	@Test
	public void detachedSignaturesCoverDataOrItsHash() throws Exception {
		pki();
		String cert = user.certFile.getPath(), key = user.keyFile.getPath();
		// signAndRemovePlainData leaves the content out, so verify must be given DATA.
		byte[] s = XSafeSign.signAndRemovePlainData(cert, key, PW, DATA, DN, true, KeyPadCipher.MODE_NONE);
		assertEquals(Set.of(subject(user.cert)), verify(s, DATA, SHA256, 1));
		verify(XSafeSign.signAndRemovePlainData(bytes(user.certFile), bytes(user.keyFile), PW, DATA, null, false, KeyPadCipher.MODE_NONE), DATA, SHA256, 1);

		byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
		// signAndRemoveHashData signs the SHA-256 of DATA, so the content a verifier supplies is
		// that hash and not DATA.
		verify(XSafeSign.signAndRemoveHashData(cert, key, PW, DATA, null, true, KeyPadCipher.MODE_NONE), hash, SHA256, 1);
		// A null DN and the matching DN both produce a signature.
		verify(XSafeSign.signAndRemoveHashData(bytes(user.certFile), bytes(user.keyFile), PW, DATA, DN, false, KeyPadCipher.MODE_NONE), hash, SHA256, 1);
	}

	@Test
	public void addSignKeepsFirstSignerAndContent() throws Exception {
		pki();
		String cert = other.certFile.getPath(), key = other.keyFile.getPath();
		Set<String> both = Set.of(subject(user.cert), subject(other.cert));
		// The first signer's encapsulated signature, to which addSign adds a second signer.
		byte[] signed = XSafeSign.sign(user.cert, bytes(user.keyFile), PW, DATA, KeyPadCipher.MODE_NONE);

		// The other user's signature is added; both signers verify, and the content is unchanged.
		byte[] s = XSafeSign.addSign(signed, cert, key, PW, null, true, KeyPadCipher.MODE_NONE);
		assertEquals(both, verify(s, null, SHA256, 2));
		assertArrayEquals(DATA, content(s));
		// The string form takes the existing signature as Base64 text.
		assertEquals(both, verify(XSafeSign.addSign(cert, key, PW, new String(signed)), null, SHA256, 2));

		// unencrypted PKCS#8 key file, original from a file, added to a detached signature
		File plainKey = TestPki.write(new File(root, "plain.key"), other.keys.getPrivate().getEncoded());
		byte[] detached = XSafeSign.signAndRemovePlainData(user.certFile.getPath(), user.keyFile.getPath(), PW, DATA, null, false, KeyPadCipher.MODE_NONE);
		// The key is unencrypted here and no password is passed; the data comes from dataFile
		// because detached does not carry it.
		s = XSafeSign.addSign(cert, dataFile.getPath(), plainKey.getPath(), detached);
		assertNotNull(s);
		assertEquals(both, verify(s, DATA, SHA256, 2));

		byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
		byte[] hashSigned = XSafeSign.signAndRemoveHashData(user.certFile.getPath(), user.keyFile.getPath(), PW, DATA, null, false, KeyPadCipher.MODE_NONE);
		// Adding to a hash-detached signature makes the new signer cover the hash as well, so
		// verifying with the hash checks both signers.
		assertEquals(both, verify(XSafeSign.addSignAndRemoveHashData(hashSigned, cert, key, PW, null, true, KeyPadCipher.MODE_NONE), hash, SHA256, 2));
		assertEquals(both, verify(XSafeSign.addSignAndRemoveHashData(hashSigned, bytes(other.certFile), bytes(other.keyFile), PW, null, false, KeyPadCipher.MODE_NONE), hash, SHA256, 2));
	}

	@Test
	public void refusesWrongPasswordOtherDnAndExpiredCertificate() throws Exception {
		pki();
		String cert = user.certFile.getPath(), key = user.keyFile.getPath();
		try {
			// The prefixed password does not open the key file, so signing must throw.
			XSafeSign.sign(cert, key, "wrong" + PW, DATA, KeyPadCipher.MODE_NONE);
			fail("wrong password");
		} catch (Exception expected) {
		}
		try {
			// A DN that does not match the signing certificate makes the call throw.
			XSafeSign.signAndRemovePlainData(cert, key, PW, DATA, other.cert.getSubjectX500Principal().getName(), false, KeyPadCipher.MODE_NONE);
			fail("other DN");
		} catch (Exception expected) {
		}
		// Issued again for the same subject and public key, so it pairs with the existing key
		// file, but already expired.
		X509Certificate expired = TestPki.cert(ca, DN, user.keys.getPublic(), TestPki.YESSIGN_PERSONAL, true, null, null, -1);
		File expiredFile = TestPki.write(new File(root, "expired.der"), expired.getEncoded());
		try {
			// With the check flag true, the expiry surfaces as CertificateExpiredException.
			XSafeSign.signAndRemovePlainData(expiredFile.getPath(), key, PW, DATA, null, true, KeyPadCipher.MODE_NONE);
			fail("expired");
		} catch (CertificateExpiredException expected) {
		}
		// check off: it signs (a verifier then refuses the certificate at the signing time)
		assertNotNull(XSafeSign.signAndRemovePlainData(expiredFile.getPath(), key, PW, DATA, null, false, KeyPadCipher.MODE_NONE));
		// adding a signature with a key file that is not there fails, not a null result
		byte[] signed = XSafeSign.sign(user.cert, bytes(user.keyFile), PW, DATA, KeyPadCipher.MODE_NONE);
		try {
			XSafeSign.addSign(other.certFile.getPath(), null, new File(root, "missing.key").getPath(), signed);
			fail("missing key file");
		} catch (Exception expected) {
		}
	}
}
