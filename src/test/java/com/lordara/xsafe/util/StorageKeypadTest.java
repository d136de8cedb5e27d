/*
 * Runs two storage paths with keypad-encrypted passwords built by KeyPadPasswordTest.keypadValue.
 * In the first, SPinPadUtil copies a stored private key under a new password. In the second,
 * InternalCertificateManager imports a PKCS#12 file whose password arrives encrypted. Each test
 * makes its own CA, user certificate and key file under a fresh temporary directory. The keypad
 * keys are static settings, set at the start of each test.
 */
package com.lordara.xsafe.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordara.xsafe.TestPki;
import com.lordara.xsafe.cert.CertInfo;
import com.lordara.xsafe.cert.CertUtil;
import com.lordara.xsafe.cert.CertificateManager;
import com.lordara.xsafe.cert.InternalCertificateManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Storage calls that take keypad values (made as in KeyPadPasswordTest): the SPinPad key copy and the
 * PKCS#12 import with an NFilter-encrypted password.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageKeypadTest {

	private static final String PW = "pw1234!@";
	private static final String HEX = "00112233445566778899aabbccddeeff";

	private static TestPki.User user(File root) throws Exception {
		TestPki.Ca ca = TestPki.ca("CN=yessignCA Class 2,OU=AccreditedCA,O=yessign,C=KR");
		// Writes the user's certificate and key file under root, with the key file protected by
		// PW.
		return TestPki.user(root, "yessign", ca, "CN=keypad,OU=personal,O=yessign,C=KR", "1.2.410.200005.1.1.1", null, PW);
	}

	@Test
	public void spinPadCopyOfTheKeyTakesTheNewPassword() throws Exception {
		NFilterXSafePublicKey.setPublicKey("nfilter-public-key-0123456789-abcdefghijklmnopqrstuvwxyz-0123456789-ABCDEF");
		SPinPadUtil.setKey("spinpad-key-0123");
		// oldPw is PW encrypted for MODE_NFILTER, and newPw is the new password encrypted for
		// MODE_SPINPAD. Each is made with the cipher that decryptByMode uses for that mode.
		String oldPw = KeyPadPasswordTest.keypadValue(KeyPadCipher.MODE_NFILTER, PW, () -> KeyPadCipher.decryptByMode(HEX, KeyPadCipher.MODE_NFILTER));
		String newPw = KeyPadPasswordTest.keypadValue(KeyPadCipher.MODE_SPINPAD, "new5678#$", () -> KeyPadCipher.decryptByMode(Base64.getEncoder().encodeToString(new byte[16]), KeyPadCipher.MODE_SPINPAD));
		File base = Files.createTempDirectory("spin").toFile();
		TestPki.User u = user(base);

		SPinPadUtil util = new SPinPadUtil(new CertificateManager(base.getPath()));
		// Without the old password the copy is refused and the method returns false.
		assertFalse(util.createPrivateKeyForSPinPad(0, null, newPw));
		// Index 0 is the first certificate in the manager's list, the only one here.
		assertTrue(util.createPrivateKeyForSPinPad(0, oldPw, newPw));
		String copy = util.getPrivateKeyPath(0);
		// The copy is written to a path different from the original key file.
		assertFalse(copy.equals(u.keyFile.getPath()));
		// The copy opens with the plain new password and the original still opens with PW, so the
		// original file is left as it was.
		assertTrue(CertUtil.checkPassword(Files.readAllBytes(new File(copy).toPath()), "new5678#$".toCharArray()));
		assertTrue(CertUtil.checkPassword(Files.readAllBytes(u.keyFile.toPath()), PW.toCharArray()));
		// A fresh manager still lists the original key path, so the copy does not replace it in
		// getCertList.
		assertEquals(u.keyFile.getAbsolutePath(), ((CertInfo) new CertificateManager(base.getPath()).getCertList().get(0)).privKeyPath);
	}

	// NFilter-encrypted password
	@Test
	public void pkcs12ImportTakesAnNFilterEncryptedPassword() throws Exception {
		NFilterXSafePublicKey.setPublicKey("nfilter-public-key-0123456789-abcdefghijklmnopqrstuvwxyz-0123456789-ABCDEF");
		// The value is built from the cipher used by PasswordChecker's boolean constructor, and
		// the import below accepts it, so both decrypt the password the same way.
		String p12pw = KeyPadPasswordTest.keypadValue(KeyPadCipher.MODE_NFILTER, "p12pw", () -> new PasswordChecker(HEX, true));
		File dir = Files.createTempDirectory("p12").toFile();
		TestPki.User u = user(dir);
		// Exports the user's certificate and key, read with PW, into a PKCS#12 protected by the
		// plain "p12pw". The result is Base64 text, hence the MIME decoder on the next line.
		String p12 = CertUtil.exportCertificate_v12(new String[] { u.certFile.getPath() }, new String[] { u.keyFile.getPath() }, PW, "p12pw");
		File file = TestPki.write(new File(dir, "cert.p12"), Base64.getMimeDecoder().decode(p12));

		// With true, the password argument is the encrypted keypad value. The first returned
		// element must be the certificate's DER encoding.
		byte[][] data = InternalCertificateManager.getInstance(RuntimeEnvironment.getApplication()).importCertificateData_v12(file.getPath(), p12pw, true);
		assertArrayEquals(u.cert.getEncoded(), data[0]);
	}
}
