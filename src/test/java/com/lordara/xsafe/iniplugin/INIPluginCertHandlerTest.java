/*
 * Tests INIPluginCertHandler's certificate issue, reissue and update calls against a CMP CA server
 * that is started for the class. It also covers PKCS#10 requests, key file password checks and
 * changes, and PKCS#12 export and import. Successful issues are checked with issued and
 * issuedWithKm: the certificate must verify under the root certificate from the test resources,
 * and the key file must open with the chosen password to a key with the same RSA modulus. Refusals
 * are checked through the result's error, class and method codes, and unsupported CA types through
 * a thrown exception. Update tests first save an issued result as an NPKI user folder, so the
 * handler can read the current key and certificate from files.
 */
package com.lordara.xsafe.iniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.pkix.cmp.client.PKICMPAdapter;
import com.lordara.pkix.cmp.server.CAServer;
import com.lordara.xsafe.TestPki;

/**
 * Certificate issue, reissue and update against the CMP CA stand-in on 127.0.0.1, PKCS#10 requests and
 * key files. CAServer.properties lists the SHA-256 of these reference numbers and authorization codes.
 */
@RunWith(RobolectricTestRunner.class)
public class INIPluginCertHandlerTest {

	/**
	 * Two reference-number and authorization-code pairs that the server accepts. The second pair
	 * is used with the SIGNGATE type, whose issue also returns a KM pair.
	 */
	static final String IP = "127.0.0.1", REF = "10012345678", AUTH = "5293-8471-0012", REF2 = "20087654321", AUTH2 = "AB12-CD34-EF56";
	/**
	 * Subject of certificates issued with REF and AUTH, checked by the first issue.
	 */
	static final X500Principal USER = new X500Principal("CN=홍길동,OU=Personal,O=Security stand-in,C=KR");
	static CAServer ca;
	static int port;
	static X509Certificate root;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final INIPluginCertHandler h = new INIPluginCertHandler();

	@BeforeClass
	public static void startCa() throws Exception {
		// The server is created with 0 and then asked for its port, which every handler call
		// receives along with IP.
		ca = new CAServer(0);
		port = ca.getPort();
		root = cert(INIPluginCertHandlerTest.class.getResourceAsStream("/res/StandInRootCA.der").readAllBytes());
	}

	@AfterClass
	public static void stopCa() throws Exception {
		ca.close();
	}

	static X509Certificate cert(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** The certificate is from the stand-in root and the key file opens with pw to its private key. */
	static X509Certificate pair(byte[] certDer, byte[] keyFile, String pw) throws Exception {
		X509Certificate c = cert(certDer);
		// Throws unless the certificate was signed with the root's key.
		c.verify(root.getPublicKey());
		PrivateKey k = INIHandlerKeyPair.loadPrivateKey(keyFile, pw.toCharArray());
		// Equal moduli show that the key file holds the private half of the certificate's key.
		assertEquals(((RSAPublicKey) c.getPublicKey()).getModulus(), ((RSAPrivateKey) k).getModulus());
		return c;
	}

	static X509Certificate issued(CMPResult r, String pw) throws Exception {
		// The error message is shown if the call did not succeed.
		assertTrue(r.getErrorMsg(), r.isSuccess());
		return pair(r.getUserCert(), r.getEncPrivateKey(), pw);
	}

	/** SignGate: a signing pair and a KM pair for the same subject. */
	static X509Certificate issuedWithKm(CMPResult r, String pw) throws Exception {
		X509Certificate sign = issued(r, pw), km = pair(r.getUserKmCert(), r.getKmEncPrivateKey(), pw);
		assertEquals(sign.getSubjectX500Principal(), km.getSubjectX500Principal());
		// In X.509 KeyUsage bit order, index 1 is nonRepudiation and index 2 is keyEncipherment,
		// so the first pair is for signing and the second for key management.
		assertTrue(sign.getKeyUsage()[1] && km.getKeyUsage()[2]);
		return sign;
	}

	/**
	 * Every refusal here expects class code 2, while the error and method codes vary by case.
	 */
	static void refused(CMPResult r, int errorCode, int methodCode) {
		assertFalse(r.isSuccess());
		assertNotNull(r.getErrorMsg());
		assertEquals(errorCode, r.getErrorCode());
		assertEquals(2, r.getClassCode());
		assertEquals(methodCode, r.getMethodCode());
	}

	/** Writes the result's certificates and key files as an NPKI user folder. */
	File save(CMPResult r) throws Exception {
		// Each call gets a fresh folder, so two saved results never overwrite each other.
		File dir = tmp.newFolder();
		TestPki.write(new File(dir, "signCert.der"), r.getUserCert());
		TestPki.write(new File(dir, "signPri.key"), r.getEncPrivateKey());
		// KM files are written only when the result carries a KM certificate.
		if (r.getUserKmCert() != null) {
			TestPki.write(new File(dir, "kmCert.der"), r.getUserKmCert());
			TestPki.write(new File(dir, "kmPri.key"), r.getKmEncPrivateKey());
		}
		return dir;
	}

	static String path(File dir, String name) {
		return new File(dir, name).getPath();
	}

	@Test
	public void issueGivesCertificateAndKeyForEveryCa() throws Exception {
		// Each overload and per-CA form is called with its own password, and each key file must
		// open with exactly that password.
		assertEquals(USER, issued(h.IssueCertificate(IP, port, REF, AUTH, "pw1", INIPluginCertHandler.YESSIGN), "pw1").getSubjectX500Principal());
		issued(h.IssueCertificate(IP, port, REF, AUTH, "pw2".toCharArray(), INIPluginCertHandler.CORSSCERT, null), "pw2");
		issued(h.IssueCertificate(IP, port, REF, AUTH, "pw3", INIPluginCertHandler.SIGNKOREA, KeyPadCipher.MODE_NONE), "pw3");
		issued(h.IssueCertificate(IP, port, REF, AUTH, "pw4", INIPluginCertHandler.YESSIGN, false), "pw4");
		issuedWithKm(h.IssueCertificate(IP, port, REF2, AUTH2, "pw5", INIPluginCertHandler.SIGNGATE), "pw5");
		issued(h.IssueCertificate_YesSign(IP, port, REF, AUTH, "pw6", INIPluginCertHandler.YESSIGN), "pw6");
		issued(h.IssueCertificate_SignKorea(IP, port, REF, AUTH, "pw7", INIPluginCertHandler.SIGNKOREA), "pw7");
		issuedWithKm(h.IssueCertificate_SignGate(IP, port, REF2, AUTH2, "pw8", INIPluginCertHandler.SIGNGATE, false), "pw8");
		// The Lordara form names the subject in the CA's address.
		X500Principal dn = new X500Principal("CN=Lordara user,O=Security stand-in,C=KR");
		assertEquals(dn, issued(h.IssueCertificate_Lordara(IP, port, REF, AUTH, "pw9", dn.getName(), 1024), "pw9").getSubjectX500Principal());
	}

	@Test
	public void issueIsRefusedForWrongCodesAndUnsupportedTypes() throws Exception {
		// A wrong authorization code and an unknown reference number both give error code 1 and
		// method code 21.
		refused(h.IssueCertificate(IP, port, REF, "wrong", "pw", INIPluginCertHandler.YESSIGN), 1, 21);
		refused(h.IssueCertificate(IP, port, "unknown", AUTH2, "pw", INIPluginCertHandler.SIGNGATE), 1, 21);
		CMPResult r = h.IssueCertificate_Lordara(IP, port, REF, "wrong", "pw", "CN=x", 1024);
		assertFalse(r.isSuccess());
		// This form reports the refusal through its message text, which must mention the
		// authorization code.
		assertTrue(r.getErrorMsg().contains("authorization code"));
		try {
			// INITECHCA is not supported for issue. The call throws with that CA's name from
			// caName, which is indexed by type minus one.
			h.IssueCertificate(IP, port, REF, AUTH, "pw", INIPluginCertHandler.INITECHCA);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains(INIPluginCertHandler.caName[INIPluginCertHandler.INITECHCA - 1]));
		}
	}

	@Test
	public void reissueGivesNewPairs() throws Exception {
		issued(h.ReIssueCertificate(IP, port, REF, AUTH, "pw1", INIPluginCertHandler.SIGNKOREA), "pw1");
		issued(h.ReIssueCertificate(IP, port, REF, AUTH, "pw2", INIPluginCertHandler.CORSSCERT, false), "pw2");
		issuedWithKm(h.ReIssueCertificate(IP, port, REF2, AUTH2, "pw3", INIPluginCertHandler.SIGNGATE, KeyPadCipher.MODE_NONE), "pw3");
		// With an adapter, YesSign gives the certificate only.
		CMPResult r = h.ReIssueCertificate(INIPluginCertHandler.YESSIGN, IP, port, REF, AUTH, new PKICMPAdapter() {});
		assertTrue(r.isSuccess());
		cert(r.getUserCert()).verify(root.getPublicKey());
		// This form returns only the certificate and no key file.
		assertNull(r.getEncPrivateKey());
		// SignKorea and SignGate need the user password that the adapter form does not pass.
		assertFalse(h.ReIssueCertificate(INIPluginCertHandler.SIGNKOREA, IP, port, REF, AUTH, new PKICMPAdapter() {}).isSuccess());
		assertFalse(h.ReIssueCertificate(INIPluginCertHandler.SIGNGATE, IP, port, REF2, AUTH2, new PKICMPAdapter() {}).isSuccess());
	}

	@Test
	public void updateGivesNewCertificateForSameSubjectUnderNewPassword() throws Exception {
		// Issued under "old" and saved, so the update calls can read the key and the certificate
		// from files.
		File d = save(h.IssueCertificate(IP, port, REF, AUTH, "old", INIPluginCertHandler.YESSIGN));
		String key = path(d, "signPri.key"), cer = path(d, "signCert.der");
		X509Certificate old = cert(Files.readAllBytes(new File(cer).toPath()));
		X509Certificate c = issued(h.UpdateCertificate(IP, port, REF, AUTH, key, cer, "old", INIPluginCertHandler.YESSIGN), "old");
		assertEquals(old.getSubjectX500Principal(), c.getSubjectX500Principal());
		// A new key pair is made: the public keys differ while the subject stays the same.
		assertNotEquals(old.getPublicKey(), c.getPublicKey());
		issued(h.UpdateCertificate_YesSign(IP, port, REF, AUTH, key, cer, "old", INIPluginCertHandler.CORSSCERT, false), "old");
		// Forms that take an old and a new password return the key under the new one, as the
		// password passed to issued shows.
		issued(h.UpdateCertificate_SignKorea(IP, port, REF, AUTH, key, cer, "old", "new1", INIPluginCertHandler.SIGNKOREA), "new1");
		// The empty strings fill the two KM file positions that the SIGNGATE call below fills with
		// kmPri.key and kmCert.der.
		issued(h.UpdateCertificate(IP, port, REF, AUTH, key, cer, "", "", "old", "new2", INIPluginCertHandler.SIGNKOREA, KeyPadCipher.MODE_NONE), "new2");

		File g = save(h.IssueCertificate(IP, port, REF2, AUTH2, "old", INIPluginCertHandler.SIGNGATE));
		// Signing key, signing certificate, KM key, KM certificate: the order in which the
		// SIGNGATE update forms take the paths.
		String[] p = { path(g, "signPri.key"), path(g, "signCert.der"), path(g, "kmPri.key"), path(g, "kmCert.der") };
		issuedWithKm(h.UpdateCertificate_SignGate(IP, port, REF2, AUTH2, p[0], p[1], p[2], p[3], "old", INIPluginCertHandler.SIGNGATE), "old");
		issuedWithKm(h.UpdateCertificate(IP, port, REF2, AUTH2, p[0], p[1], p[2], p[3], "old", "new3", INIPluginCertHandler.SIGNGATE), "new3");
	}

	@Test
	public void updateIsRefusedUnlessSignedWithTheCurrentKey() throws Exception {
		File d = save(h.IssueCertificate(IP, port, REF, AUTH, "pw", INIPluginCertHandler.YESSIGN));
		File other = save(h.IssueCertificate(IP, port, REF, AUTH, "pw", INIPluginCertHandler.YESSIGN));
		// The key file of a second issued pair is combined with the first pair's certificate, so
		// the request is not signed by the certified key and the server refuses it.
		refused(h.UpdateCertificate(IP, port, REF, AUTH, path(other, "signPri.key"), path(d, "signCert.der"), "pw", INIPluginCertHandler.YESSIGN), 1, 21);
		// A certificate from another CA
		TestPki.User u = TestPki.user(tmp.getRoot(), "yessign", TestPki.ca("CN=Other CA,C=KR"), "CN=someone,C=KR", null, null, "pw");
		refused(h.UpdateCertificate_SignKorea(IP, port, REF, AUTH, u.keyFile.getPath(), u.certFile.getPath(), "pw", INIPluginCertHandler.SIGNKOREA), 1, 21);
		// A wrong key file password fails in the client
		assertFalse(h.UpdateCertificate(IP, port, REF, AUTH, path(d, "signPri.key"), path(d, "signCert.der"), "bad", INIPluginCertHandler.YESSIGN).isSuccess());
		try {
			// The unsupported CA type throws even with a valid key and certificate.
			h.UpdateCertificate(IP, port, REF, AUTH, path(d, "signPri.key"), path(d, "signCert.der"), "pw", INIPluginCertHandler.INITECHCA);
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void pkcs10RequestIsSignedForTheDnWithAKeyUnderThePassword() throws Exception {
		String dn = "CN=홍길동,OU=Personal,O=Security stand-in,C=KR";
		// The algorithm is given by name, by OID, as null and as empty, and every one of these
		// must produce a valid request; the last two forms add a trailing argument.
		PKCS10Result[] results = { h.makePKCS10RequestMessage(dn, "SHA256withRSA", "pw", 1024), h.makePKCS10RequestMessage(dn, "1.2.840.113549.1.1.11", "pw", 1024),
				h.makePKCS10RequestMessage(dn, null, "pw", 1024), h.makePKCS10RequestMessage(dn, "", "pw", 1024, KeyPadCipher.MODE_NONE),
				h.makePKCS10RequestMessage(dn, "SHA1withRSA", "pw", 1024, false) };
		for (PKCS10Result r : results) {
			assertTrue(r.getErrorMsg(), r.isSuccess());
			// The message is Base64 DER that may contain line breaks, hence the MIME decoder.
			PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(r.getMessage()));
			// The request must be signed with the key it carries.
			assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
			assertEquals(new X500Principal(dn), new X500Principal(csr.getSubject().getEncoded()));
			// The key file opens with "pw" to a key of the requested 1024 bits.
			PrivateKey k = INIHandlerKeyPair.loadPrivateKey(r.getEncPrivateKey(), "pw".toCharArray());
			assertEquals(1024, ((RSAPrivateKey) k).getModulus().bitLength());
		}
		// An unknown algorithm name gives an unsuccessful result rather than an exception.
		assertFalse(h.makePKCS10RequestMessage(dn, "NoSuchAlgorithm", "pw", 1024).isSuccess());
	}

	@Test
	public void keyFilesCheckChangeAndPkcs12() throws Exception {
		TestPki.User u = TestPki.user(tmp.getRoot(), "yessign", TestPki.ca("CN=CA,C=KR"), "CN=user,C=KR", null, null, "pw");
		String key = u.keyFile.getPath();
		assertTrue(h.checkPrivateKeyPassword(key, "pw"));
		assertFalse(h.checkPrivateKeyPassword(key, "bad", false));
		// A wrong current password returns false and leaves the key under "pw", as the next change
		// shows.
		assertFalse(h.changePassword(key, "bad", "new"));
		assertTrue(h.changePassword(key, "pw", "new"));
		// After the change, only the new password opens the file.
		assertTrue(h.checkPrivateKeyPassword(key, "new") && !h.checkPrivateKeyPassword(key, "pw"));
		assertTrue(h.changePassword(key, "new", "pw2", false));
		// savePKCS12 returns the file's bytes, and they are written to a temp file because
		// loadPKCS12 takes a path.
		byte[] p12 = h.savePKCS12(new String[] { u.certFile.getPath() }, key, "pw2");
		byte[][] loaded = h.loadPKCS12(TestPki.write(tmp.newFile(), p12).getPath(), "pw2");
		// loadPKCS12 returns the certificate first and then the key file, the layout that
		// pairMatches expects.
		assertArrayEquals(u.cert.getEncoded(), loaded[0]);
		pairMatches(loaded, "pw2");
		byte[] p12b = h.savePKCS12(new String[] { u.certFile.getPath() }, key, "pw2", false);
		pairMatches(h.loadPKCS12(TestPki.write(tmp.newFile(), p12b).getPath(), "pw2", false), "pw2");
		// The base folder lies under user.home, which this test does not change.
		String base = h.getBaseFolder();
		assertTrue(base, base.startsWith(System.getProperty("user.home")));
	}

	static void pairMatches(byte[][] certAndKey, String pw) throws Exception {
		PrivateKey k = INIHandlerKeyPair.loadPrivateKey(certAndKey[1], pw.toCharArray());
		assertEquals(((RSAPublicKey) cert(certAndKey[0]).getPublicKey()).getModulus(), ((RSAPrivateKey) k).getModulus());
	}

	@Test
	public void mainIssuesFromTheStandInAndPrintsCertificateAndKey() throws Exception {
		// main prints to System.out, so System.out is swapped for a UTF-8 buffer and restored in
		// finally together with the two properties.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// These properties give main the test server's address.
		System.setProperty("cmp.server.host", IP);
		System.setProperty("cmp.server.port", String.valueOf(port));
		try {
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			INIPluginCertHandler.main(new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty("cmp.server.host");
			System.clearProperty("cmp.server.port");
		}
		String text = printed.toString("UTF-8");
		// The output must name both the root CA and the issued subject.
		assertTrue(text, text.contains("Stand-in Root CA") && text.contains("CN=Stand-in user"));
	}
}
