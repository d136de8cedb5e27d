/*
 * Checks CertUtil's certificate readers and classifiers against a small PKI built once per class
 * with TestPki: a self-signed CA and one signing user carrying a policy OID and a VID under a
 * temporary root. Certificates for single policy or key-usage cases are issued on the fly by
 * withPolicy. All tests share these static fixtures, so none of them should change the user's
 * files.
 */
package com.lordara.xsafe.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lordara.xsafe.TestPki;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Certificate facts and certificate classes. */
@RunWith(RobolectricTestRunner.class)
public class CertUtilCertTest {

	/**
	 * Also the CA's subject, so it is the issuer of every certificate here; the filter test
	 * matches against it.
	 */
	static final String ISSUER = "CN=yessignCA Class 2,OU=AccreditedCA,O=yessign,C=KR";
	static File root;
	static TestPki.Ca ca;
	static TestPki.User user;

	@BeforeClass
	public static void makePki() throws Exception {
		root = Files.createTempDirectory("npki").toFile();
		ca = TestPki.ca(ISSUER);
		user = TestPki.user(root, "yessign", ca, "CN=홍길동()0012345,OU=XYZ,OU=personal4IB,O=yessign,C=KR", TestPki.YESSIGN_PERSONAL, "8001011234567", "pw");
	}

	private static X509Certificate withPolicy(String oid, boolean signing) throws Exception {
		// Uses the CA's public key as subject key to avoid generating another RSA pair; 30 days'
		// validity and no VID.
		return TestPki.cert(ca, "CN=someone,O=test,C=KR", ca.keys.getPublic(), oid, signing, null, null, 30);
	}

	@Test
	public void loadsCertificatesFromFilesAndBytes() throws Exception {
		String path = user.certFile.getPath();
		X509Certificate c = CertUtil.getCertificate(path);
		assertArrayEquals(user.cert.getEncoded(), c.getEncoded());
		// The same certificate written as PEM with MIME Base64, so getCertificate must read both
		// DER and PEM files to the same result.
		File pem = TestPki.write(new File(root, "cert.pem"), ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(c.getEncoded()) + "\n-----END CERTIFICATE-----\n").getBytes());
		assertEquals(c, CertUtil.getCertificate(pem.getPath()));
		assertEquals(c, CertUtil.getX509Certificate(c.getEncoded()));
		assertArrayEquals(c.getEncoded(), CertUtil.filePathToByteArray(path));
	}

	@Test
	public void namesAndNumbers() throws Exception {
		X509Certificate c = CertUtil.getCertificate(user.certFile.getPath());
		// getSimpleSubjectCN keeps the CN only up to and including the empty parentheses, dropping
		// the digits after them, while getCNfromSubjectDN returns the whole CN.
		assertEquals("홍길동()", CertUtil.getSimpleSubjectCN(c));
		assertEquals("홍길동()", CertUtil.getSimpleSubjectCN(c.getSubjectDN().toString()));
		assertEquals("홍길동()0012345", CertUtil.getCNfromSubjectDN(c));
		assertEquals("yessign", CertUtil.getIssuerO(c));
		// getOValue gives the O value upper-cased, while getIssuerO keeps its case.
		assertEquals("YESSIGN", CertUtil.getOValue("O=", c.getIssuerDN().toString()));
		assertEquals(c.getSerialNumber().toString(16), CertUtil.getSerialNumber(c));
		// 258 is 0x0102: the string starts with the decimal value and also holds its bytes as
		// spaced hex, "01 02".
		assertTrue(CertUtil.getSerialNumber(BigInteger.valueOf(258)).startsWith("258"));
		assertTrue(CertUtil.getSerialNumber(BigInteger.valueOf(258)).contains("01 02"));
		assertTrue(CertUtil.getCertVersion(3).contains("3"));
		assertEquals(c.getSigAlgName(), CertUtil.getCertSigAlg(c));
		// A known issuer name maps to a different, non-empty display string; an unknown one comes
		// back unchanged.
		assertNotEquals("", CertUtil.getConvertIssuerLanguageToKorean("yessign"));
		assertNotEquals("yessign", CertUtil.getConvertIssuerLanguageToKorean("yessign"));
		assertEquals("Unknown CA", CertUtil.getConvertIssuerLanguageToKorean("Unknown CA"));
	}

	@Test
	public void hashAlgorithmFollowsTheSignature() throws Exception {
		String sha256 = CertUtil.getHashAlgorithm(user.cert);
		assertTrue(sha256.replace("-", "").contains("256"));
		assertEquals(sha256, CertUtil.getHashAlgorithm(user.certFile.getPath()));
		assertEquals(sha256, CertUtil.getHashAlgorithm(user.cert.getEncoded()));
		// A path that does not exist yields the same name as the real certificate, without
		// throwing.
		assertEquals(sha256, CertUtil.getHashAlgorithm(new File(root, "none.der").getPath()));
		assertTrue(CertUtil.getThumbPrintAlg().length() > 0);
	}

	@Test
	public void certificateClasses() throws Exception {
		X509Certificate c = CertUtil.getCertificate(user.certFile.getPath());
		assertTrue(CertUtil.isKROID(c));
		// Only the policy OID differs from the user certificate here, and isKROID rejects it.
		assertFalse(CertUtil.isKROID(withPolicy("2.5.29.32.0", true)));
		assertTrue(CertUtil.isSignCert(c));
		// Same policy as the user but keyEncipherment usage only, so key usage is what turns
		// isSignCert false.
		assertFalse(CertUtil.isSignCert(withPolicy(TestPki.YESSIGN_PERSONAL, false)));
		// The user's policy gives class 0 and is not GPKI; the two GPKI policies below map to
		// classes 1 and 2.
		assertEquals(0, CertUtil.getGPKIClass(c));
		assertFalse(CertUtil.isGPKICert(c));
		// public GPKI policy OIDs
		assertEquals(1, CertUtil.getGPKIClass(withPolicy("1.2.410.100001.2.1.1", true)));
		assertEquals(2, CertUtil.getGPKIClass(withPolicy("1.2.410.100001.2.2.1", true)));
		assertTrue(CertUtil.isGPKICert(withPolicy("1.2.410.100001.2.2.1", true)));
		// as the manager lists them: neither a certificate of a listed policy nor one of no listed policy is private
		File dir = Files.createTempDirectory("types").toFile();
		TestPki.user(dir, "yessign", ca, "CN=listed,O=yessign,C=KR", TestPki.YESSIGN_PERSONAL, null, "pw");
		TestPki.user(dir, "yessign", ca, "CN=unlisted,O=yessign,C=KR", "2.5.29.32.0", null, "pw");
		// Scanning the temporary root finds both users, one for each USER folder.
		ArrayList list = new CertificateManager(dir.getPath()).getCertList();
		assertEquals(2, list.size());
		// The entry's user field is the assertion message, so a failure names the entry judged
		// private.
		for (Object o : list)
			assertFalse(((CertInfo) o).user, CertUtil.isPrivateCert((CertInfo) o));
	}

	@Test
	public void filters() throws Exception {
		X509Certificate c = CertUtil.getCertificate(user.certFile.getPath());
		assertTrue(CertUtil.isMatchedFullCertByFilter(c, ""));
		assertTrue(CertUtil.isMatchedFullCertByFilter(c, "cn=yessignCA Class 2, ou=AccreditedCA, o=yessign, c=kr"));
		// An empty filter matches anything; the matching issuer filter differs in case and spacing
		// from the real DN and still matches.
		assertFalse(CertUtil.isMatchedFullCertByFilter(c, "CN=signGATE CA4,OU=AccreditedCA,O=KICA,C=KR"));
		AliasOID aliases = new AliasOID();
		String alias = aliases.getAlias(TestPki.YESSIGN_PERSONAL);
		assertTrue(aliases.isMatchedCertByFilter(c, null));
		// Extra words around the alias still match; a certificate with no policy never matches the
		// alias.
		assertTrue(aliases.isMatchedCertByFilter(c, "x " + alias));
		assertFalse(aliases.isMatchedCertByFilter(c, "nothing"));
		assertFalse(aliases.isMatchedCertByFilter(withPolicy(null, true), "x " + alias));
	}
}
