/*
 * Checks that keypad-encrypted password values decrypt back to the plain password in every keypad
 * mode, both through the cert package's KeyPadCipher and through PasswordChecker. The per-mode
 * keys are static settings, set before every test. keypadValue builds a value for a mode: it
 * watches a decryption of a probe value with JcaSpy to learn the cipher, key and IV the code uses,
 * then encrypts the password with them in the layout that mode expects. A last test changes the
 * keys after values are made and expects those values to be refused.
 */
package com.lordara.xsafe.util;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lordara.xsafe.cert.INIXSAFEException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Keypad values come back as the password. A keypad value is made as the inverse of the code's
 * own decryption: the cipher, key and IV are those the code decrypts a probe value with (JcaSpy).
 */
@RunWith(RobolectricTestRunner.class)
public class KeyPadPasswordTest {

	private static final String PW = "Qw7!kz2@Rp";
	private static final String HEX = "00112233445566778899aabbccddeeff";
	/** Per mode, a value of the keypad's form that reaches the cipher. */
	private static final String[] PROBE = { null, HEX, b64(new byte[16]), HEX, b64(new byte[20]), HEX };

	@Before
	public void keys() {
		NFilterXSafePublicKey.setPublicKey("nfilter-public-key-0123456789-abcdefghijklmnopqrstuvwxyz-0123456789-ABCDEF");
		SPinPadUtil.setKey("spinpad-key-0123");
		// This mode gets a fresh key from makeSecureRandomKey, unlike the fixed strings set for
		// the other modes.
		MTransKeyXSafeRandomKey.setSecureRandomKey(MTransKeyXSafeRandomKey.makeSecureRandomKey());
		EverSafeXSafeKey.setKey(b64("eversafe-key-016".getBytes(US_ASCII)));
		ExtrusXSafeKey.setSeedOptionPassword("extrus-seed".getBytes(US_ASCII));
		ExtrusXSafeKey.setSeedOptionSalt("extrus-salt".getBytes(US_ASCII));
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	/** The keypad's value of pw in mode, encrypted the way decryptProbe decrypts. */
	static String keypadValue(int mode, String pw, JcaSpy.Call decryptProbe) throws Exception {
		JcaSpy spy = JcaSpy.watch(decryptProbe);
		byte[] p = pw.getBytes(US_ASCII);
		switch (mode) {
		case KeyPadCipher.MODE_SPINPAD:
			return b64(spy.encrypt(p));
		case KeyPadCipher.MODE_MTRANSKEY: // zero padding, which the decryption strips
			int block = spy.blockSize();
			// Rounds the length up to a whole number of blocks and zero-fills the rest. For the
			// 10-byte PW and a 16-byte block, (10 + 15) / 16 * 16 = 16.
			return Hex.toHexString(spy.encrypt(Arrays.copyOf(p, (p.length + block - 1) / block * block)));
		case KeyPadCipher.MODE_EVERSAFE: // 4-byte header, then [4 bytes][length][password] encrypted
			// ByteBuffer writes big-endian: an int 0, the length as a short, then the password, so
			// 6 + 10 = 16 bytes for PW.
			byte[] enc = spy.encrypt(ByteBuffer.allocate(6 + p.length).putInt(0).putShort((short) p.length).put(p).array());
			// The ciphertext is prefixed with a big-endian int 1, and the whole buffer is
			// Base64-encoded.
			return b64(ByteBuffer.allocate(4 + enc.length).putInt(1).put(enc).array());
		default:
			// The remaining modes take the ciphertext of the bare password, hex-encoded.
			return Hex.toHexString(spy.encrypt(p));
		}
	}

	private static String certValue(int mode) throws Exception {
		// The probe goes through the same entry point that certDecrypt later calls, so the
		// recorded cipher is the one that entry point uses.
		return keypadValue(mode, PW, () -> com.lordara.xsafe.cert.KeyPadCipher.getDecryptedCharP8Ext(PROBE[mode], mode));
	}

	private static char[] certDecrypt(String value, int mode) throws Exception {
		return com.lordara.xsafe.cert.KeyPadCipher.getDecryptedCharP8Ext(value, mode);
	}

	/** Holds exactly PW's length and PW's characters are all allowed: the value came back as PW. */
	private static void assertHoldsPw(PasswordChecker checker) throws Exception {
		// Setting both bounds to PW's length makes the two checks pass only for a value of exactly
		// 10 characters.
		checker.setMinLength(PW.length());
		checker.setMaxLength(PW.length());
		assertTrue(checker.checkMinLength() && checker.checkMaxLength());
		// PW uses at least three character types, and its only specials are ! and @.
		assertTrue(checker.checkUsedCharTypeCount(3, "!@"));
	}

	@Test
	public void eachKeypadModeGivesBackThePassword() throws Exception {
		// Mode 0 returns the input unchanged.
		assertEquals(PW, new String(certDecrypt(PW, KeyPadCipher.MODE_NONE)));
		// The loop walks the mode constants by number, so it relies on them being consecutive
		// integers.
		for (int mode = KeyPadCipher.MODE_NFILTER; mode <= KeyPadCipher.MODE_EXTRUS; mode++)
			assertEquals("mode " + mode, PW, new String(certDecrypt(certValue(mode), mode)));
		String exp = ExtrusXSafeKey.getPasswordExp("pw", "salt", 1000);
		// The same inputs give the same result, and changing the last argument from 1000 to 999
		// changes it.
		assertEquals(exp, ExtrusXSafeKey.getPasswordExp("pw", "salt", 1000));
		assertNotEquals(exp, ExtrusXSafeKey.getPasswordExp("pw", "salt", 999));
	}

	@Test
	public void passwordCheckerTakesKeypadValues() throws Exception {
		for (int mode = KeyPadCipher.MODE_NONE; mode <= KeyPadCipher.MODE_EXTRUS; mode++) {
			final int m = mode;
			// Mode 0 passes PW as it is. Every other mode probes the PasswordChecker constructor
			// itself, so the value matches the decryption that constructor performs.
			String value = mode == 0 ? PW : keypadValue(mode, PW, () -> new PasswordChecker(PROBE[m], m));
			assertHoldsPw(new PasswordChecker(value, mode));
		}
		// The boolean constructor is probed on its own; with true it accepts a value built as mode
		// 1. With false the plain PW passes, so the password is taken as given.
		assertHoldsPw(new PasswordChecker(keypadValue(1, PW, () -> new PasswordChecker(HEX, true)), true));
		assertHoldsPw(new PasswordChecker(PW, false));
	}

	@Test
	public void aValueUnderAnotherKeyIsRefused() throws Exception {
		String nfilter = certValue(KeyPadCipher.MODE_NFILTER);
		String spinpad = certValue(KeyPadCipher.MODE_SPINPAD);
		String eversafe = certValue(KeyPadCipher.MODE_EVERSAFE);
		String extrus = certValue(KeyPadCipher.MODE_EXTRUS);
		// Values made under the first keys are now decrypted under different keys.
		NFilterXSafePublicKey.setPublicKey("another-public-key-0123456789-abcdefghijklmnopqrstuvwxyz-0123456789-XYZ");
		SPinPadUtil.setKey("another-key-4567");
		EverSafeXSafeKey.setKey(b64("another-key-0016".getBytes(US_ASCII)));
		ExtrusXSafeKey.setSeedOptionPassword("another-seed".getBytes(US_ASCII));
		assertThrows(INIXSAFEException.class, () -> certDecrypt(nfilter, KeyPadCipher.MODE_NFILTER));
		assertThrows(INIXSAFEException.class, () -> certDecrypt(spinpad, KeyPadCipher.MODE_SPINPAD));
		assertThrows(INIXSAFEException.class, () -> certDecrypt(eversafe, KeyPadCipher.MODE_EVERSAFE));
		// Extrus gives no characters for a value it can't decrypt
		assertEquals(0, certDecrypt(extrus, KeyPadCipher.MODE_EXTRUS).length);
		// PasswordChecker's constructor reports the same refusal as INIXSAFEException.
		assertThrows(INIXSAFEException.class, () -> new PasswordChecker(spinpad, KeyPadCipher.MODE_SPINPAD));
		SPinPadUtil.setKey("");
		assertThrows(INIXSAFEException.class, () -> certDecrypt(spinpad, KeyPadCipher.MODE_SPINPAD));
	}
}
