/*
 * Exercises AndroidStbAssistance, which keeps session keys and IVs in a table keyed by the hash
 * string that addData returns for a certificate. pki() makes one CA, one RSA key pair and one
 * password-protected key file, once for the class. Every certificate issued here carries that same
 * public key, so the one key file matches any of them. Calls that must fail are checked through
 * refused, which accepts only INIXSAFEException. The tests cover registration rules, CMS enveloped
 * encryption and decryption with the key file, the keypad password forms, and symmetric encryption
 * under a registered key and IV.
 */
package com.lordara.xsafe.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lordara.xsafe.TestPki;
import com.lordara.xsafe.cert.INIXSAFEException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidStbAssistanceTest {

	private static final String PW = "stb-pass1!";
	private static final byte[] DATA = "set-top box payload 셋톱박스".getBytes();
	private static TestPki.Ca ca;
	private static KeyPair keys;
	private static X509Certificate receiver;
	private static byte[] keyFile;

	@BeforeClass
	public static void pki() throws Exception {
		ca = TestPki.ca("CN=STB CA,O=Test,C=KR");
		keys = TestPki.rsa();
		receiver = cert("CN=receiver");
		keyFile = TestPki.keyFile(keys.getPrivate(), null, PW);
	}

	private static X509Certificate cert(String dn) throws Exception {
		// Every certificate shares keys.getPublic(), so certificates made here differ only in
		// subject DN, and each DN gets ",O=Test,C=KR" appended.
		return TestPki.cert(ca, dn + ",O=Test,C=KR", keys.getPublic(), null, false, null, null, 365);
	}

	private interface Call {
		void run() throws Exception;
	}

	/**
	 * The test passes only if the call throws INIXSAFEException. A normal return reaches fail(),
	 * whose AssertionError is not caught, and any other exception propagates and also fails the
	 * test.
	 */
	private static void refused(Call c) throws Exception {
		try {
			c.run();
			fail("not refused");
		} catch (INIXSAFEException expected) {
		}
	}

	@Test
	public void addDataRegistersEachCertificateOnceWith16ByteKeyAndIv() throws Exception {
		final AndroidStbAssistance stb = new AndroidStbAssistance();
		String hash = stb.addData(receiver);
		assertFalse(hash.isEmpty());
		// Decoding throws if hash is not valid Base64, which fails the test.
		Base64.getDecoder().decode(hash);
		// Registering the same certificate a second time is refused, so each certificate has at
		// most one entry.
		refused(() -> stb.addData(receiver));
		final X509Certificate other = cert("CN=other");
		// A 15-byte key or a 17-byte IV is refused; here both must be exactly 16 bytes.
		refused(() -> stb.addData(other, new byte[15], new byte[16]));
		refused(() -> stb.addData(other, new byte[16], new byte[17]));
		// SkeyIv is an inner class, so it is built through the instance with stb.new. This
		// overload takes the key and IV as one ready-made pair.
		String h2 = stb.addData(other, stb.new SkeyIv(TestPki.random(16), TestPki.random(16)));
		assertFalse(hash.equals(h2));
		// Only the two successful registrations count; the refused attempts added nothing to the
		// table.
		assertEquals(2, stb.getHashTableSize());
	}

	@Test
	public void envelopedDataOpensWithTheReceiversKeyFile() throws Exception {
		final AndroidStbAssistance stb = new AndroidStbAssistance();
		// Before any envelope exists, there is no last key and IV to return, so the getter
		// refuses.
		refused(() -> stb.getSkeyIv());
		byte[] skey = TestPki.random(16), iv = TestPki.random(16);
		final String hash = stb.addData(receiver, skey, iv);
		refused(() -> stb.envelopedEncrypt(DATA, "unknown", receiver, true));

		final byte[] b64 = stb.envelopedEncrypt(DATA, hash, receiver, true);
		// With the true flag the result is Base64 text, decoded here with the MIME decoder, which
		// tolerates line breaks. The CMSEnvelopedData constructor throws if the bytes are not
		// valid CMS.
		new CMSEnvelopedData(Base64.getMimeDecoder().decode(b64));
		// After encryption, the getter returns exactly the key and IV registered under hash.
		AndroidStbAssistance.SkeyIv last = stb.getSkeyIv();
		assertArrayEquals(skey, last.skey);
		assertArrayEquals(iv, last.iv);

		// This fresh instance has nothing registered. It shows that decryption needs only the
		// receiver certificate, key file and password, and that it records the recovered key and
		// IV.
		AndroidStbAssistance opener = new AndroidStbAssistance();
		assertArrayEquals(DATA, opener.envelopedDecrypt(b64, receiver, keyFile, PW, true));
		assertArrayEquals(skey, opener.getSkeyIv().skey);
		assertArrayEquals(iv, opener.getSkeyIv().iv);
		// The char[] password overload with a trailing null gives the same plaintext.
		assertArrayEquals(DATA, opener.envelopedDecrypt(b64, receiver, keyFile, PW.toCharArray(), true, null));
		refused(() -> opener.envelopedDecrypt(b64, receiver, keyFile, "wrong", true));
		// another receiver's key file, of a smaller key than the envelope's
		KeyPairGenerator small = KeyPairGenerator.getInstance("RSA");
		small.initialize(1024);
		final byte[] otherKeyFile = TestPki.keyFile(small.generateKeyPair().getPrivate(), null, PW);
		refused(() -> opener.envelopedDecrypt(b64, receiver, otherKeyFile, PW, true));

		// the key wrapped with RSA-OAEP under a named hash
		byte[] der = stb.envelopedEncrypt(DATA, hash, receiver, false, "/OAEPPadding", "SHA-256");
		// The recipient's key-encryption OID must be id-RSAES-OAEP, which shows that the padding
		// argument reached the CMS structure.
		assertEquals(PKCSObjectIdentifiers.id_RSAES_OAEP.getId(), new CMSEnvelopedData(der).getRecipientInfos().iterator().next().getKeyEncryptionAlgOID());
		// Decryption is given the same hash, so the OAEP-wrapped key can be unwrapped.
		assertArrayEquals(DATA, opener.envelopedDecrypt(der, receiver, keyFile, PW, false, "SHA-256"));
		// An unknown hash name and an unknown padding both surface as INIXSAFEException, not as a
		// raw JCA exception.
		refused(() -> stb.envelopedEncrypt(DATA, hash, receiver, false, "/OAEPPadding", "NO-SUCH-HASH"));
		refused(() -> stb.envelopedEncrypt(DATA, hash, receiver, false, "/NoSuchPadding", "SHA-256"));
	}

	@Test
	public void keypadPasswordForms() throws Exception {
		AndroidStbAssistance stb = new AndroidStbAssistance();
		// The hash returned by addData goes straight into envelopedEncrypt. With false the result
		// is DER, the form parsed directly further up.
		final byte[] env = stb.envelopedEncrypt(DATA, stb.addData(receiver), receiver, false);
		final AndroidStbAssistance opener = new AndroidStbAssistance();
		// not keypad-encrypted: the password is used as given
		assertArrayEquals(DATA, opener.envelopedDecrypt(env, receiver, keyFile, PW, false, false));
		assertArrayEquals(DATA, opener.envelopedDecrypt(env, receiver, keyFile, PW, false, "SHA-256", false));
		// the mode forms run the password through the keypad mode given: plain (mode 0) opens, while
		// NFilter refuses a value that its keypad did not encrypt
		assertArrayEquals(DATA, opener.envelopedDecrypt(env, receiver, keyFile, PW, false, KeyPadCipher.MODE_NONE));
		// A public key is set so the decryption actually runs on PW. The finally block clears it
		// again so this static setting does not carry into other tests.
		NFilterXSafePublicKey.setPublicKey("0123456789abcdef".repeat(9));
		try {
			refused(() -> opener.envelopedDecrypt(env, receiver, keyFile, PW, false, KeyPadCipher.MODE_NFILTER));
		} finally {
			NFilterXSafePublicKey.setPublicKey("");
		}
	}

	@Test
	public void symmetricRoundTripUnderTheRegisteredKeyAndIv() throws Exception {
		final AndroidStbAssistance stb = new AndroidStbAssistance();
		byte[] skey = TestPki.random(16), iv = TestPki.random(16);
		String hash = stb.addData(receiver, skey, iv);
		String alg = "AES/CBC/PKCS5Padding";
		byte[] enc = stb.symmetricEncrypt(hash, alg, DATA);
		Cipher c = Cipher.getInstance(alg);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(skey, "AES"), new IvParameterSpec(iv));
		// The expected ciphertext is computed independently with the JCA under the same key and
		// IV, so equality shows the registered pair was used unchanged.
		assertArrayEquals(c.doFinal(DATA), enc);
		assertArrayEquals(DATA, stb.symmetricDecrypt(hash, alg, enc));
		// An unregistered hash is refused in both directions.
		refused(() -> stb.symmetricEncrypt("unknown", alg, DATA));
		refused(() -> stb.symmetricDecrypt("unknown", alg, enc));
	}
}
