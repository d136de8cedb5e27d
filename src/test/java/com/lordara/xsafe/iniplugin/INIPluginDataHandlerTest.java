/*
 * Tests the client side of the plug-in data protocol, with the test acting as the server. Class
 * setup loads a root CA, issues a server certificate, writes a user credential and both
 * certificates to a temporary directory, and starts a loopback HTTP endpoint that returns a Base64
 * time. It also reads the handler's symmetric transformation and IV by reflection. Server-side
 * helpers split a message into fields, unwrap the RSA-wrapped key (PKCS#1 or OAEP), undo the
 * symmetric layer, derive versioned keys and verify the signed parts. Each test builds messages
 * with a new handler, decodes them, and checks failures by protocol error code; user.home points
 * at the temporary directory during every test.
 */
package com.lordara.xsafe.iniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.xsafe.TestPki;
import com.lordara.xsafe.cert.INIXSAFEProtocolException;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in data protocol (INIPluginDataHandler). The test plays the server:
 * it holds the server key (certificate from the stand-in root), recovers what the client sent, answers
 * under the session key and serves its time over HTTP on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class INIPluginDataHandlerTest {

	/**
	 * PW unlocks the user's private key; TIME is what the endpoint serves and what signed messages
	 * must carry; BODY is the plaintext every message encrypts and signs.
	 */
	static final String PW = "pw1234!@", TIME = "1234567890", BODY = "account=12&amount=3000";
	/**
	 * root issues the server and user certificates; other is an unrelated CA whose certificates
	 * the handler must refuse.
	 */
	static TestPki.Ca root, other;
	static KeyPair serverKeys;
	static X509Certificate server;
	static HttpServer http;
	static String timeUrl;
	static File dir;
	static TestPki.User user;
	/**
	 * serverPath and rootPath serve the overloads that take file paths; transform and iv are
	 * copied from the handler so the helpers encrypt the same way.
	 */
	static String serverPath, rootPath, transform;
	static byte[] iv;
	/**
	 * Holds the user.home value that was current before each test, for restore().
	 */
	String home;

	@BeforeClass
	public static void pki() throws Exception {
		ClassLoader cl = INIPluginDataHandlerTest.class.getClassLoader();
		root = new TestPki.Ca();
		// The root is loaded from resources rather than generated because
		// verifyServerCert(server), with no CA given, must accept certificates it issues.
		root.cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(cl.getResourceAsStream("res/StandInRootCA.der"));
		PrivateKey rootKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(cl.getResourceAsStream("res/StandInRootCA.der.key").readAllBytes()));
		root.keys = new KeyPair(root.cert.getPublicKey(), rootKey);
		other = TestPki.ca("CN=Other CA,O=Elsewhere");
		serverKeys = TestPki.rsa();
		server = TestPki.cert(root, "CN=server,O=Security stand-in", serverKeys.getPublic(), null, false, null, null, 365);
		dir = Files.createTempDirectory("iniplugin").toFile();
		user = TestPki.user(dir, "yessign", root, "CN=client,OU=personal,O=yessign,C=KR", "1.2.410.200005.1.1.1", "8001011234567", PW);
		serverPath = TestPki.write(new File(dir, "server.der"), server.getEncoded()).getPath();
		rootPath = TestPki.write(new File(dir, "root.der"), root.cert.getEncoded()).getPath();
		// Port 0 lets the system choose a free port; timeUrl is built from the port actually
		// bound.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/time", x -> {
			// The endpoint answers with Base64 of TIME plus a newline, and checkSigned expects the
			// decrypted vd to equal TIME itself, so the handler must decode this body.
			byte[] b = (Base64.getEncoder().encodeToString(TIME.getBytes()) + "\n").getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		timeUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/time";
		// the protocol's symmetric transformation and IV, as the running code holds them
		Field t = INIPluginDataHandler.class.getDeclaredField("symTransform"), v = INIPluginDataHandler.class.getDeclaredField("iv");
		t.setAccessible(true);
		v.setAccessible(true);
		// symTransform is static and read with a null receiver; iv is an instance field, so a
		// throwaway handler supplies it.
		transform = (String) t.get(null);
		iv = (byte[]) v.get(new INIPluginDataHandler());
	}

	@AfterClass
	public static void stop() {
		http.stop(0);
	}

	@Before
	public void home() {
		// setProperty returns the previous value, which restore() puts back.
		home = System.setProperty("user.home", dir.getPath());
	}

	@After
	public void restore() {
		System.setProperty("user.home", home);
	}

	// --- the server's side ---

	static Map<String, String> fields(String message) throws Exception {
		// Every part must contain '='; only the value is URL-decoded, and a repeated name keeps
		// its last value.
		Map<String, String> m = new HashMap<>();
		for (String p : message.split("&")) {
			int i = p.indexOf('=');
			m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static byte[] b64(String s) {
		// The MIME decoder skips line separators, so wrapped Base64 decodes as well as a single
		// line.
		return Base64.getMimeDecoder().decode(s);
	}

	/**
	 * With the server private key this unwraps a session key; in decrypt mode with a certificate's
	 * public key it recovers a value the user encrypted with the private key, such as vd.
	 */
	static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(mode, key);
		return c.doFinal(data);
	}

	static byte[] oaep(String hash, byte[] data) throws Exception {
		// Decrypts only with the server private key, through the BC provider, using the same hash
		// for the digest and MGF1 and the default label.
		Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding", "BC");
		c.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate(), new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), PSource.PSpecified.DEFAULT));
		return c.doFinal(data);
	}

	static byte[] sym(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(transform);
		// The key algorithm is the part of the transform before the first '/', so "X/Y/Z" yields
		// "X"; only the first 16 IV bytes are used.
		c.init(mode, new SecretKeySpec(key, transform.split("/")[0]), new IvParameterSpec(iv, 0, 16));
		return c.doFinal(data);
	}

	/** Versioned sessions: key and IV from SHA-256 of the secret (client to server) or of its complement (answers). */
	static byte[][] derive(byte[] secret, boolean answer) throws Exception {
		// The secret is cloned so that complementing it for answers leaves the caller's array
		// unchanged.
		byte[] s = secret.clone();
		for (int i = 0; answer && i < s.length; i++)
			s[i] ^= (byte) 0xFF;
		// Answers XOR every byte with 0xFF first (0x0F becomes 0xF0), so each direction gets its
		// own digest; bytes 0–15 become the key and bytes 16–31 the IV.
		byte[] d = MessageDigest.getInstance("SHA-256").digest(s);
		return new byte[][] { Arrays.copyOf(d, 16), Arrays.copyOfRange(d, 16, 32) };
	}

	static String tail(byte[] plain) {
		// Versioned plaintexts carry 16 bytes ahead of the body, and this drops them; an input
		// shorter than 16 bytes throws.
		return new String(plain, 16, plain.length - 16);
	}

	/** Checks the signed parts of a message from the user: certificate, signature, time, VID random; returns the session key. */
	static byte[] checkSigned(Map<String, String> m) throws Exception {
		// cc may arrive PEM-armoured, so the BEGIN/END lines are removed before Base64 decoding.
		X509Certificate cc = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(b64(m.get("cc").replaceAll("-----[^-]*-----", ""))));
		assertEquals(user.cert, cc);
		// sk must be unwrapped first, because dt and er are both encrypted under that key with the
		// handler's fixed IV.
		byte[] key = rsa(Cipher.DECRYPT_MODE, serverKeys.getPrivate(), b64(m.get("sk")));
		String body = new String(sym(Cipher.DECRYPT_MODE, key, iv, b64(m.get("dt"))));
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(cc);
		s.update(body.getBytes());
		// The signature covers the decrypted body bytes, checked with SHA1withRSA against the
		// user's certificate.
		assertTrue(s.verify(b64(m.get("sg"))));
		assertEquals(BODY, body);
		assertEquals(TIME, new String(rsa(Cipher.DECRYPT_MODE, cc.getPublicKey(), b64(m.get("vd")))));
		// er must decrypt to the user's random value r.
		assertArrayEquals(user.r, sym(Cipher.DECRYPT_MODE, key, iv, b64(m.get("er"))));
		return key;
	}

	/**
	 * Passes only when r throws INIXSAFEProtocolException carrying the expected code; a normal
	 * return fails, and any other exception propagates.
	 */
	static void code(int expected, ThrowingRunnable r) throws Exception {
		try {
			r.run();
			fail("expected error " + expected);
		} catch (INIXSAFEProtocolException e) {
			assertEquals(expected, e.getErrorCode());
		}
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	// --- tests ---

	@Test
	public void encryptsForServerOfBundledOrGivenCaAndRefusesForeignServer() throws Exception {
		INIPluginDataHandler h = new INIPluginDataHandler();
		// The certificate-object overload with no CA path; getSessionKey must return the same key
		// the server unwraps from sk.
		Map<String, String> m = fields(h.makeIniPluginData("s1", null, server, BODY));
		byte[] key = rsa(Cipher.DECRYPT_MODE, serverKeys.getPrivate(), b64(m.get("sk")));
		assertArrayEquals(h.getSessionKey("s1").getEncoded(), key);
		assertEquals(BODY, new String(sym(Cipher.DECRYPT_MODE, key, iv, b64(m.get("dt")))));

		// The path overload with an explicit root file must also reach BODY.
		m = fields(new INIPluginDataHandler().makeIniPluginData("s2", rootPath, serverPath, BODY));
		key = rsa(Cipher.DECRYPT_MODE, serverKeys.getPrivate(), b64(m.get("sk")));
		assertEquals(BODY, new String(sym(Cipher.DECRYPT_MODE, key, iv, b64(m.get("dt")))));

		X509Certificate foreign = TestPki.cert(other, "CN=server", serverKeys.getPublic(), null, false, null, null, 365);
		INIPluginDataHandler refusing = new INIPluginDataHandler();
		// Each refusal is repeated on the same handler, so a handler that has already refused
		// gives the same code again.
		code(5003, () -> refusing.makeIniPluginData("s3", null, foreign, BODY));
		code(5003, () -> refusing.makeIniPluginData("s3", null, foreign, BODY));
		INIPluginDataHandler refusingPair = new INIPluginDataHandler();
		code(5003, () -> refusingPair.makeIniPluginData("s3", rootPath, foreign, BODY));
		code(5003, () -> refusingPair.makeIniPluginData("s3", rootPath, foreign, BODY));
		// A server certificate path that does not exist yields 5001.
		code(5001, () -> new INIPluginDataHandler().makeIniPluginData("s3", null, new File(dir, "none.der").getPath(), BODY));
	}

	@Test
	public void signedDataCarriesCertificateSignatureTimeAndVid() throws Exception {
		String cert = user.certFile.getPath(), key = user.keyFile.getPath();
		// Every signing overload must produce a message that passes checkSigned: key paths, a
		// certificate object, certificate index 0 found under user.home, an extra false flag, and
		// the Ext variants with no key-pad mode.
		checkSigned(fields(new INIPluginDataHandler().makeIniPluginData("a", null, serverPath, cert, key, PW, BODY, timeUrl)));
		checkSigned(fields(new INIPluginDataHandler().makeIniPluginData("b", null, serverPath, user.cert, key, PW, BODY, timeUrl)));
		checkSigned(fields(new INIPluginDataHandler().makeIniPluginData("c", null, serverPath, 0, PW, BODY, timeUrl)));
		checkSigned(fields(new INIPluginDataHandler().makeIniPluginData("d", null, serverPath, cert, key, PW, BODY, timeUrl, false)));
		checkSigned(fields(new INIPluginDataHandler().makeIniPluginDataExt("e", null, serverPath, 0, PW, BODY, timeUrl, KeyPadCipher.MODE_NONE)));
		checkSigned(fields(new INIPluginDataHandler().makeIniPluginDataExt("f", null, serverPath, user.cert, key, PW, BODY, timeUrl, KeyPadCipher.MODE_NONE)));

		// the caller's algorithms: OAEP key exchange with SHA-256
		INIPluginDataHandler h = new INIPluginDataHandler();
		// Version "11" uses the handler's own algorithm names except RSA20 key exchange and
		// SHA256. Here sk is OAEP with SHA-256, dt has the 16-byte prefix, and the time moves to
		// ts under the session key.
		Map<String, String> m = fields(h.makeIniPluginData("g", "11", null, serverPath, cert, key, PW, BODY, timeUrl, h.symAlg, "RSA20", "SHA256", h.signAlg, h.sigHashAlg));
		byte[] sk = oaep("SHA-256", b64(m.get("sk")));
		assertEquals(BODY, tail(sym(Cipher.DECRYPT_MODE, sk, iv, b64(m.get("dt")))));
		assertEquals(TIME, new String(sym(Cipher.DECRYPT_MODE, sk, iv, b64(m.get("ts")))));
		assertTrue(new String(b64(m.get("alg"))).contains("RSA20"));

		code(5012, () -> new INIPluginDataHandler().makeIniPluginData("x", null, serverPath, cert, key, "wrong", BODY, timeUrl));
		// "0011" with the flag set to true, or with the NFILTER mode, yields 6000, while an
		// ordinary wrong password yields 5012.
		code(6000, () -> new INIPluginDataHandler().makeIniPluginData("x", null, serverPath, cert, key, "0011", BODY, timeUrl, true));
		code(6000, () -> new INIPluginDataHandler().makeIniPluginDataExt("x", null, serverPath, cert, key, "0011", BODY, timeUrl, KeyPadCipher.MODE_NFILTER));
	}

	@Test
	public void versionedModesSendSecretAndChallengeEchoCarriesValue() throws Exception {
		String cert = user.certFile.getPath(), key = user.keyFile.getPath();
		for (String kx : new String[] { "RSA20", "RSA21" }) {
			INIPluginDataHandler h = new INIPluginDataHandler();
			// Version "10" with iver 100, run once for each key-exchange name.
			Map<String, String> m = fields(h.makeIniPluginData("v", "10", null, serverPath, cert, key, PW, BODY, timeUrl, 100, h.symAlg, kx, "SHA256", h.signAlg, h.sigHashAlg));
			byte[] pms = oaep("SHA-256", b64(m.get("sk")));
			// The handler's stored entry for the session must not show the pre-master secret as
			// hex.
			assertFalse(h.getH().get("v").toString().contains(HexFormat.of().formatHex(pms)));
			byte[][] k = derive(pms, false);
			assertEquals(BODY, tail(sym(Cipher.DECRYPT_MODE, k[0], k[1], b64(m.get("dt")))));
			assertEquals("100", m.get("iver"));
			byte[][] a = derive(pms, true);
			// An answer encrypted under the complemented derivation must decrypt through the
			// session name.
			assertEquals("ok " + kx, new String(h.Decrypt("v", sym(Cipher.ENCRYPT_MODE, a[0], a[1], ("ok " + kx).getBytes()))));
		}

		// challenge mode: the server echoes the challenge in a secret for the client's key and sends a value under it
		INIPluginDataHandler h = new INIPluginDataHandler();
		// Version "21" with default algorithms wraps sk with PKCS#1, so the plain rsa helper
		// unwraps it.
		Map<String, String> m = fields(h.makeIniPluginData("c", "21", null, serverPath, cert, key, PW, BODY, timeUrl, 100));
		byte[] pms = rsa(Cipher.DECRYPT_MODE, serverKeys.getPrivate(), b64(m.get("sk")));
		byte[][] k = derive(pms, false);
		String signed = tail(sym(Cipher.DECRYPT_MODE, k[0], k[1], b64(m.get("dt"))));
		assertTrue(signed.startsWith(BODY + "&"));
		// The last field of the signed body is URL-encoded Base64 of a challenge RSA-encrypted to
		// the server, which must be 32 bytes.
		byte[] challenge = rsa(Cipher.DECRYPT_MODE, serverKeys.getPrivate(), b64(URLDecoder.decode(signed.substring(signed.lastIndexOf('=') + 1), "UTF-8")));
		assertEquals(32, challenge.length);
		// The echo is 64 bytes, the challenge followed by 32 random bytes. It goes to the user's
		// public key as encKey, and the value is encrypted under derive(echo, true).
		byte[] echo = Arrays.copyOf(challenge, 64);
		System.arraycopy(TestPki.random(32), 0, echo, 32, 32);
		String encKey = Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, user.cert.getPublicKey(), echo));
		byte[][] e = derive(echo, true);
		// The value's plaintext is form-encoded, and vf21forIdecrypt must return only the rv
		// field.
		String value = Base64.getEncoder().encodeToString(sym(Cipher.ENCRYPT_MODE, e[0], e[1], "cs=UTF-8&rv=the value".getBytes()));
		assertEquals("the value", h.vf21forIdecrypt("c", value, encKey, key, PW));
		assertEquals("the value", h.vf21forIdecryptExt("c", value, encKey, key, PW, KeyPadCipher.MODE_NONE));
		byte[] wrong = echo.clone();
		// Flipping one bit of the echoed challenge makes it differ from the one sent, which yields
		// 5019.
		wrong[0] ^= 1;
		String wrongKey = Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, user.cert.getPublicKey(), wrong));
		code(5019, () -> h.vf21forIdecrypt("c", value, wrongKey, key, PW));

		// the next message of the session takes the echoed secret as its pre-master secret
		m = fields(h.makeIniPluginData("c", "21", null, serverPath, cert, key, PW, BODY, timeUrl, 100));
		// After a successful vf21forIdecrypt, the next sk must unwrap to exactly the 64-byte echo.
		assertArrayEquals(echo, rsa(Cipher.DECRYPT_MODE, serverKeys.getPrivate(), b64(m.get("sk"))));

		// a failed decryption leaves a new session as it was: its next message takes a fresh secret
		INIPluginDataHandler fresh = new INIPluginDataHandler();
		fresh.makeIniPluginData("f", "21", null, serverPath, cert, key, PW, BODY, timeUrl, 100);
		// A wrong password yields 5012 before anything changes, so the following message must
		// still carry a usable fresh secret and a body that starts with BODY.
		code(5012, () -> fresh.vf21forIdecrypt("f", value, encKey, key, "wrong"));
		m = fields(fresh.makeIniPluginData("f", "21", null, serverPath, cert, key, PW, BODY, timeUrl, 100));
		k = derive(rsa(Cipher.DECRYPT_MODE, serverKeys.getPrivate(), b64(m.get("sk"))), false);
		assertTrue(tail(sym(Cipher.DECRYPT_MODE, k[0], k[1], b64(m.get("dt")))).startsWith(BODY + "&"));
	}

	@Test
	public void decryptsServerAnswersUnderSessionKeyAndStartsNewKey() throws Exception {
		INIPluginDataHandler h = new INIPluginDataHandler();
		Map<String, String> m = fields(h.makeIniPluginData("s", null, server, BODY));
		byte[] key = rsa(Cipher.DECRYPT_MODE, serverKeys.getPrivate(), b64(m.get("sk")));
		byte[] answer = sym(Cipher.ENCRYPT_MODE, key, iv, "answer".getBytes());
		// s is the handler's only session, so Decrypt with or without the name uses its key.
		assertEquals("answer", new String(h.Decrypt(answer)));
		assertEquals("answer", new String(h.Decrypt("s", answer)));

		// A framed answer has the form "r=<16 chars>&dt=payload", and IDecrypt returns only the dt
		// value; an unframed answer comes back whole, and MIME-wrapped Base64 is accepted.
		byte[] framed = ("r=" + "0123456789abcdef" + "&dt=" + "payload").getBytes();
		String framedB64 = Base64.getMimeEncoder().encodeToString(sym(Cipher.ENCRYPT_MODE, key, iv, framed));
		String plainB64 = Base64.getEncoder().encodeToString(answer);
		assertEquals("payload", h.IDecrypt(framedB64));
		assertEquals("payload", h.IDecrypt("s", framedB64));
		assertEquals("answer", h.IDecrypt(plainB64));
		assertArrayEquals("payload".getBytes(), h.IDecrypt_toByte(framedB64));
		assertArrayEquals("answer".getBytes(), h.IDecrypt_toByte("s", plainB64));

		// ReSession must replace the key of s with a different one that both Decrypt forms use.
		h.ReSession();
		byte[] renewed = h.getSessionKey("s").getEncoded();
		assertFalse(Arrays.equals(key, renewed));
		assertEquals("again", new String(h.Decrypt(sym(Cipher.ENCRYPT_MODE, renewed, iv, "again".getBytes()))));
		assertEquals("again", new String(h.Decrypt("s", sym(Cipher.ENCRYPT_MODE, renewed, iv, "again".getBytes()))));
		assertFalse(h.getH().get("s").toString().contains(HexFormat.of().formatHex(renewed)));
		// An answer under the old key now yields 5019, and an unknown session has no key.
		code(5019, () -> h.Decrypt(answer));
		assertEquals(null, h.getSessionKey("unknown"));
	}

	@Test
	public void verifiesServerCertificateAgainstBundledOrGivenCa() throws Exception {
		INIPluginDataHandler h = new INIPluginDataHandler();
		h.verifyServerCert(server);
		h.verifyServerCert(root.cert, server);
		X509Certificate foreign = TestPki.cert(other, "CN=server", serverKeys.getPublic(), null, false, null, null, 365);
		X509Certificate expired = TestPki.cert(root, "CN=server", serverKeys.getPublic(), null, false, null, null, -1);
		TestPki.Ca forger = new TestPki.Ca();
		forger.cert = root.cert;
		forger.keys = other.keys;
		// forged names root as its issuer but is signed with other's key, which yields 5003. A
		// certificate from an unrelated issuer yields 5022 and an expired one yields 5020, with or
		// without an explicit CA.
		X509Certificate forged = TestPki.cert(forger, "CN=server", serverKeys.getPublic(), null, false, null, null, 365);
		code(5022, () -> h.verifyServerCert(foreign));
		code(5022, () -> h.verifyServerCert(root.cert, foreign));
		code(5020, () -> h.verifyServerCert(expired));
		code(5020, () -> h.verifyServerCert(root.cert, expired));
		code(5003, () -> h.verifyServerCert(forged));
		code(5003, () -> h.verifyServerCert(root.cert, forged));
	}

	@Test
	public void timeComesFromServerClockOrCaller() throws Exception {
		String cert = user.certFile.getPath(), key = user.keyFile.getPath();
		INIPluginDataHandler h = new INIPluginDataHandler();
		// The time is fetched with a 2000 ms timeout.
		h.setServerTimeout(2000);
		checkSigned(fields(h.makeIniPluginData("t", null, serverPath, cert, key, PW, BODY, timeUrl)));

		// With an empty time URL, vd carries the local clock in seconds, which must be within 60 s
		// of now.
		Map<String, String> m = fields(new INIPluginDataHandler().makeIniPluginData("t", null, serverPath, cert, key, PW, BODY, ""));
		long now = System.currentTimeMillis() / 1000L;
		long sent = Long.parseLong(new String(rsa(Cipher.DECRYPT_MODE, user.cert.getPublicKey(), b64(m.get("vd")))));
		assertTrue(Math.abs(now - sent) < 60);

		h = new INIPluginDataHandler();
		// In fix-time mode the last argument is the Base64 time itself, and its decoded text is
		// used as-is.
		h.setFixTimeMode(true);
		m = fields(h.makeIniPluginData("t", null, serverPath, cert, key, PW, BODY, Base64.getEncoder().encodeToString("1111111111".getBytes())));
		assertEquals("1111111111", new String(rsa(Cipher.DECRYPT_MODE, user.cert.getPublicKey(), b64(m.get("vd")))));

		int port;
		// Binding port 0 and closing the socket at once leaves a port with no listener, and
		// fetching from it yields 5010.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String dead = "http://127.0.0.1:" + port + "/time";
		code(5010, () -> new INIPluginDataHandler().makeIniPluginData("t", null, serverPath, cert, key, PW, BODY, dead));
		assertNotNull(new AndroidServerTimeManager(timeUrl).getServerTime());
	}

	@Test
	public void licensedConstructionIsRefused() throws Exception {
		try {
			// Both constructors that take a licence must throw; any exception type counts.
			new INIPluginDataHandler(new ByteArrayInputStream("licence".getBytes()));
			fail();
		} catch (Exception expected) {
		}
		try {
			new INIPluginDataHandler(new File(dir, "licence").getPath());
			fail();
		} catch (Exception expected) {
		}
	}
}
