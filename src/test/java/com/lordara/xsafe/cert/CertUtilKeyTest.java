/*
 * Exercises CertUtil's key-file operations on a TestPki user whose signPri.key holds the VID
 * random R and is encrypted with PW: password checks over the path, byte and KeyPadCipher-mode
 * overloads, password changes, VID checks, the three export formats and removal of a certificate
 * folder. Tests that rewrite a key work on a temp copy so the shared fixture stays unchanged for
 * the rest of the class. The v10 export is decrypted here by hand, while v11 and v12 are checked
 * by importing them back through InternalCertificateManager.
 */
package com.lordara.xsafe.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.xsafe.TestPki;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Key passwords, VID, export, deleting a certificate directory. */
@RunWith(RobolectricTestRunner.class)
public class CertUtilKeyTest {

	/**
	 * PW encrypts the fixture key; IDN is the ID number whose VID the user certificate carries.
	 */
	static final String PW = "pass1234!", IDN = "8001011234567";
	static File root;
	static TestPki.Ca ca;
	static TestPki.User user;

	@BeforeClass
	public static void makePki() throws Exception {
		root = Files.createTempDirectory("npki").toFile();
		ca = TestPki.ca("CN=yessignCA Class 2,OU=AccreditedCA,O=yessign,C=KR");
		user = TestPki.user(root, "yessign", ca, "CN=홍길동()0012345,OU=XYZ,OU=personal4IB,O=yessign,C=KR", TestPki.YESSIGN_PERSONAL, IDN, PW);
	}

	private static File copy(File f) throws Exception {
		// A new uniquely named file in root, so each caller gets its own key to rewrite.
		File c = File.createTempFile("key", ".key", root);
		Files.write(c.toPath(), Files.readAllBytes(f.toPath()));
		return c;
	}

	@Test
	public void checkPasswordAcceptsOnlyTheRightPassword() throws Exception {
		String path = user.keyFile.getPath();
		byte[] key = Files.readAllBytes(user.keyFile.toPath());
		assertTrue(CertUtil.checkPassword(path, PW));
		assertFalse(CertUtil.checkPassword(path, "wrong"));
		assertTrue(CertUtil.checkPassword(key, PW.toCharArray()));
		assertFalse(CertUtil.checkPassword(key, "wrong".toCharArray()));
		// The boolean and MODE_NONE overloads accept and reject the same passwords as the plain
		// one.
		assertTrue(CertUtil.checkPassword(path, PW, false));
		assertTrue(CertUtil.checkPassword(path, PW, KeyPadCipher.MODE_NONE));
		assertFalse(CertUtil.checkPassword(path, "wrong", KeyPadCipher.MODE_NONE));
	}

	@Test
	public void checkPasswordFallsBackToTheUserKeyForm() throws Exception {
		// The plain PBES2 form under another password opens by path and by bytes, while the
		// fixture password does not open it.
		File f = TestPki.write(new File(root, "user.key"), TestPki.userKeyFile(user.keys.getPrivate(), "other"));
		assertTrue(CertUtil.checkPassword(f.getPath(), "other"));
		assertTrue(CertUtil.checkPassword(Files.readAllBytes(f.toPath()), "other".toCharArray()));
		assertFalse(CertUtil.checkPassword(f.getPath(), PW));
	}

	@Test
	public void checkPasswordOnAMissingFile() throws Exception {
		String missing = new File(root, "none.key").getPath();
		// A missing file is handled differently by overload: the plain one returns false, the
		// MODE_NONE one throws INIXSAFEException and filePathToByteArray throws
		// FileNotFoundException.
		assertFalse(CertUtil.checkPassword(missing, PW));
		try {
			CertUtil.checkPassword(missing, PW, KeyPadCipher.MODE_NONE);
			fail();
		} catch (INIXSAFEException expected) {
		}
		try {
			CertUtil.filePathToByteArray(missing);
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void changePasswordRewritesTheKeyFile() throws Exception {
		String path = copy(user.keyFile).getPath();
		// Each overload rewrites the same file in place, so every step must use the password set
		// by the step before.
		assertTrue(CertUtil.changePassword(path, PW, "new1"));
		assertFalse(CertUtil.checkPassword(path, PW));
		assertTrue(CertUtil.checkPassword(path, "new1"));
		assertTrue(CertUtil.changePassword(path, "new1".toCharArray(), "new2".toCharArray()));
		assertTrue(CertUtil.changePassword(path, "new2", "new3", false));
		assertTrue(CertUtil.changePassword(path, "new3", "new4", KeyPadCipher.MODE_NONE));
		assertTrue(CertUtil.checkPassword(path, "new4"));
		// R survives the change
		assertTrue(CertUtil.checkVID(user.certFile.getPath(), path, IDN, "new4"));
	}

	@Test
	public void changePasswordWithAWrongOldPasswordLeavesTheFile() throws Exception {
		File f = copy(user.keyFile);
		byte[] before = Files.readAllBytes(f.toPath());
		assertFalse(CertUtil.changePassword(f.getPath(), "wrong", "new1"));
		// A failed change leaves the file byte for byte as it was, and a missing file returns
		// false rather than throwing.
		assertArrayEquals(before, Files.readAllBytes(f.toPath()));
		assertFalse(CertUtil.changePassword(new File(root, "none.key").getPath(), PW, "new1"));
	}

	@Test
	public void checkVIDMatchesOnlyTheOwnersIdNumber() throws Exception {
		String cert = user.certFile.getPath(), key = user.keyFile.getPath();
		assertTrue(CertUtil.checkVID(cert, key, IDN, PW));
		// One changed digit gives a different double hash, so the check fails.
		assertFalse(CertUtil.checkVID(cert, key, "8001011234568", PW));
		assertTrue(CertUtil.checkVID(cert, key, IDN, PW.toCharArray()));
		assertFalse(CertUtil.checkVID(cert, key, "8001011234568", PW.toCharArray()));
		assertTrue(CertUtil.checkVID(cert, key, IDN, PW, false));
	}

	@Test
	public void checkVIDFailsForAKeyWithoutRandomOrAWrongPassword() throws Exception {
		File noR = TestPki.write(new File(root, "noR.key"), TestPki.keyFile(user.keys.getPrivate(), null, PW));
		// A key file without R makes checkVID return false rather than throw.
		assertFalse(CertUtil.checkVID(user.certFile.getPath(), noR.getPath(), IDN, PW));
		try {
			// A wrong password throws, unlike the missing-R case above, which returns false.
			CertUtil.checkVID(user.certFile.getPath(), user.keyFile.getPath(), IDN, "wrong");
			fail();
		} catch (Exception expected) {
		}
		try {
			// The char[] overload lets FileNotFoundException through for a missing key file.
			CertUtil.checkVID(user.certFile.getPath(), new File(root, "none.key").getPath(), IDN, PW.toCharArray());
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	/** v10: SEED-CBC (the cipher the export names) under key = H(src), IV = H(dest), H the thumbprint hash. */
	private static String[] openV10(String export, String src, String dest) throws Exception {
		MessageDigest md = MessageDigest.getInstance(CertUtil.getThumbPrintAlg());
		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
		// Only the first 16 bytes of each digest are used, since SEED takes a 128-bit key and a
		// 16-byte IV; a digest shorter than 16 bytes would make SecretKeySpec throw.
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md.digest(src.getBytes()), 0, 16, "SEED"), new IvParameterSpec(Arrays.copyOf(md.digest(dest.getBytes()), 16)));
		// The MIME decoder tolerates line breaks in the export; the decrypted packet is ASCII
		// text, the Base64 key file followed directly by the PEM certificate.
		String packet = new String(c.doFinal(Base64.getMimeDecoder().decode(export)), StandardCharsets.US_ASCII);
		// Splits at the first PEM header: everything before it is the encoded key, the rest the
		// certificate; with no header, substring throws.
		int pem = packet.indexOf("-----BEGIN");
		return new String[] { packet.substring(0, pem), packet.substring(pem) };
	}

	@Test
	public void exportV10DecryptsWithThePasswordKeyAndIv() throws Exception {
		String cert = user.certFile.getPath(), key = user.keyFile.getPath();
		String[] plain = openV10(CertUtil.exportCertificate_v10(cert, key, "src", "dest"), "src", "dest");
		// Without passwords the exported key is the original file byte for byte.
		assertArrayEquals(Files.readAllBytes(user.keyFile.toPath()), Base64.getMimeDecoder().decode(plain[0]));
		assertEquals(user.cert, CertUtil.getCertificate(TestPki.write(new File(root, "v10.pem"), plain[1].getBytes()).getPath()));
		// Given old and new passwords, the exported key is re-encrypted under the new one.
		String[] rekeyed = openV10(CertUtil.exportCertificate_v10(cert, key, "src", "dest", PW, "exp"), "src", "dest");
		assertTrue(CertUtil.checkPassword(Base64.getMimeDecoder().decode(rekeyed[0]), "exp".toCharArray()));
		assertTrue(CertUtil.exportCertificate_v10(cert, key, "src", "dest", PW, "exp", false).length() > 0);
		try {
			CertUtil.exportCertificate_v10(cert, key, "src", "dest", "wrong", "exp");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void exportV11ComesBackThroughTheImport() throws Exception {
		String cert = user.certFile.getPath(), key = user.keyFile.getPath();
		InternalCertificateManager icm = InternalCertificateManager.getInstance(RuntimeEnvironment.getApplication());
		// Returns the certificate DER and the key file; with no password change the key comes back
		// unchanged.
		byte[][] asIs = icm.importCertificateData("src", CertUtil.exportCertificate_v11(cert, key, "src"));
		assertArrayEquals(user.cert.getEncoded(), asIs[0]);
		assertArrayEquals(Files.readAllBytes(user.keyFile.toPath()), asIs[1]);
		for (String export : new String[] { CertUtil.exportCertificate_v11(cert, key, "src", PW, "exp"), CertUtil.exportCertificate_v11(cert, key, "src", PW.toCharArray(), "exp".toCharArray()),
				CertUtil.exportCertificate_v11(cert, key, "src", PW, "exp", false), CertUtil.exportCertificate_v11(cert, key, "src", PW, "exp", KeyPadCipher.MODE_NONE) }) {
			byte[][] pair = icm.importCertificateData("src", export);
			assertArrayEquals(user.cert.getEncoded(), pair[0]);
			assertTrue(CertUtil.checkPassword(pair[1], "exp".toCharArray()));
		}
		// Unlike v10, which throws, a wrong old password here with MODE_NONE gives null.
		assertEquals(null, CertUtil.exportCertificate_v11(cert, key, "src", "wrong", "exp", KeyPadCipher.MODE_NONE));
		try {
			// Importing with a different source string than the export used fails with
			// INIXSAFEException.
			icm.importCertificateData("other", CertUtil.exportCertificate_v11(cert, key, "src"));
			fail();
		} catch (INIXSAFEException expected) {
		}
	}

	@Test
	public void exportV12IsAPkcs12ThatComesBackThroughTheImport() throws Exception {
		// Writes kmCert.der and kmPri.key into the shared user folder beside the signing pair.
		X509Certificate km = TestPki.km(user, ca, TestPki.YESSIGN_PERSONAL, PW);
		String[] certs = { user.certFile.getPath(), new File(user.dir, "kmCert.der").getPath() };
		String[] keys = { user.keyFile.getPath(), new File(user.dir, "kmPri.key").getPath() };
		InternalCertificateManager icm = InternalCertificateManager.getInstance(RuntimeEnvironment.getApplication());
		for (String export : new String[] { CertUtil.exportCertificate_v12(certs, keys, PW, "p12pw"), CertUtil.exportCertificate_v12(certs, keys, PW.toCharArray(), "p12pw".toCharArray()),
				CertUtil.exportCertificate_v12(certs, keys, PW, "p12pw", false), CertUtil.exportCertificate_v12(certs, keys, PW, "p12pw", KeyPadCipher.MODE_NONE) }) {
			File p12 = TestPki.write(new File(root, "export.p12"), Base64.getMimeDecoder().decode(export));
			// Returns sign certificate, sign key, KM certificate, KM key in that order, keys
			// re-encrypted under the PKCS#12 password.
			byte[][] pairs = icm.importCertificateData_v12(p12.getPath(), "p12pw", false);
			assertArrayEquals(user.cert.getEncoded(), pairs[0]);
			assertArrayEquals(km.getEncoded(), pairs[2]);
			assertTrue(CertUtil.checkPassword(pairs[1], "p12pw".toCharArray()));
			assertTrue(CertUtil.checkPassword(pairs[3], "p12pw".toCharArray()));
			// the VID random comes along
			File signKey = TestPki.write(new File(root, "p12sign.key"), pairs[1]);
			assertTrue(CertUtil.checkVID(user.certFile.getPath(), signKey.getPath(), IDN, "p12pw"));
		}
		// As with v11, a wrong key password gives null under MODE_NONE, while a wrong PKCS#12
		// password on import throws.
		assertEquals(null, CertUtil.exportCertificate_v12(certs, keys, "wrong", "p12pw", KeyPadCipher.MODE_NONE));
		try {
			icm.importCertificateData_v12(TestPki.write(new File(root, "export.p12"), Base64.getMimeDecoder().decode(CertUtil.exportCertificate_v12(certs, keys, PW, "p12pw"))).getPath(), "wrong", false);
			fail();
		} catch (INIXSAFEException expected) {
		}
	}

	@Test
	public void deleteUserCertRemovesTheDirectory() throws Exception {
		// A folder beside the fixture user under the same USER parent; the last assertion shows
		// only the given folder is removed.
		File dir = new File(root, "NPKI/yessign/USER/gone");
		TestPki.write(new File(dir, "signCert.der"), user.cert.getEncoded());
		// A one-byte key suffices: deleting the folder does not need a valid key.
		TestPki.write(new File(dir, "signPri.key"), new byte[] { 1 });
		assertTrue(CertUtil.deleteUserCert(dir.getPath()));
		assertFalse(dir.exists());
		assertTrue(user.dir.exists());
	}
}
