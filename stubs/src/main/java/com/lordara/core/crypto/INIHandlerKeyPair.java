// Stand-in for the vendor's INIHandlerKeyPair (NPKI key files and PKCS#12), which can't be had.
package com.lordara.core.crypto;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS5S1ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;

/**
 * Password-encrypted private-key files as Korean NPKI keeps them (public KISA key-file profile):
 * PKCS#8 EncryptedPrivateKeyInfo under seedCBCWithSHA1 (SEED-CBC, key and IV from PBKDF1-SHA1 of the
 * password, salt and iteration count), the VID random R as a PrivateKeyInfo attribute; a plain PBES2
 * PKCS#8 "user" form; and PKCS#12. The work is done by BouncyCastle.
 */
public class INIHandlerKeyPair {

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	/** KISA seedCBCWithSHA1 */
	private static final ASN1ObjectIdentifier SEED_CBC_WITH_SHA1 = new ASN1ObjectIdentifier("1.2.410.200004.1.15");
	/** KISA VID random (randomNum) attribute */
	private static final ASN1ObjectIdentifier RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");
	private static final int ITERATIONS = 2048;

	public static PrivateKey loadPrivateKey(String keyFilePath, String password) throws Exception {
		return loadPrivateKey(Files.readAllBytes(Paths.get(keyFilePath)), password.toCharArray());
	}

	public static PrivateKey loadPrivateKey(byte[] keyFile, char[] password) throws Exception {
		return toKey(decryptNpki(keyFile, password));
	}

	public static PrivateKey loadUserPrivateKey(String keyFilePath, String password) throws Exception {
		return loadUserPrivateKey(Files.readAllBytes(Paths.get(keyFilePath)), password.toCharArray());
	}

	public static PrivateKey loadUserPrivateKey(byte[] keyFile, char[] password) throws Exception {
		return toKey(decryptUser(keyFile, password));
	}

	public static byte[] getEncryptedPrivateKey(PrivateKey key, String password) throws Exception {
		return getEncryptedPrivateKey(key, password.toCharArray());
	}

	/**
	 * @return 키 파일 (NPKI 형식), 키에 VID 난수가 있으면 함께 담는다
	 */
	public static byte[] getEncryptedPrivateKey(PrivateKey key, char[] password) throws Exception {
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(key.getEncoded());
		byte[] r = random(key);
		if (r != null) {
			ASN1Set attrs = new DERSet(new Attribute(RANDOM_NUM, new DERSet(new DERBitString(r))));
			info = new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey(), attrs);
		}
		return encryptNpki(info, password);
	}

	public static byte[] doPrivateKeyChangePassword(String keyFilePath, String oldPassword, String newPassword) throws Exception {
		return doPrivateKeyChangePassword(Files.readAllBytes(Paths.get(keyFilePath)), oldPassword.toCharArray(), newPassword.toCharArray());
	}

	/**
	 * @return 새 비밀번호로 다시 암호화한 키 파일 (입력과 같은 형식)
	 */
	public static byte[] doPrivateKeyChangePassword(byte[] keyFile, char[] oldPassword, char[] newPassword) throws Exception {
		if (isNpki(keyFile))
			return encryptNpki(decryptNpki(keyFile, oldPassword), newPassword);
		PrivateKeyInfo info = decryptUser(keyFile, oldPassword);
		return new PKCS8EncryptedPrivateKeyInfoBuilder(info).build(
				new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(BC).setPassword(newPassword).build()).getEncoded();
	}

	public static byte[] getVIDRandom(String keyFilePath, String password) throws Exception {
		return getVIDRandom(Files.readAllBytes(Paths.get(keyFilePath)), password.toCharArray());
	}

	/**
	 * @return 키 파일의 VID 난수 R, 없으면 null
	 */
	public static byte[] getVIDRandom(byte[] keyFile, char[] password) throws Exception {
		return random(decryptNpki(keyFile, password));
	}

	/**
	 * @return BASE64로 인코딩한 VID 난수 R, 없으면 null
	 */
	public static byte[] getVIDRandom(PrivateKey key) {
		byte[] r = random(key);
		return r == null ? null : Base64.getEncoder().encode(r);
	}

	public static byte[] savePKCS12(Certificate[] certs, PrivateKey[] keys, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", BC);
		ks.load(null, null);
		for (int i = 0; i < keys.length; i++)
			ks.setKeyEntry(String.valueOf(i + 1), keys[i], password, new Certificate[] { certs[i] });
		return store(ks, password);
	}

	public static byte[] savePKCS12(Certificate[] certs, PrivateKey key, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", BC);
		ks.load(null, null);
		ks.setKeyEntry("1", key, password.toCharArray(), certs);
		return store(ks, password.toCharArray());
	}

	/**
	 * @return {인증서 DER, 키 파일} (첫 번째 키)
	 */
	public static byte[][] loadPKCS12(String p12FilePath, String password) throws Exception {
		Vector<byte[][]> pairs = loadsPKCS12(p12FilePath, password);
		if (pairs.isEmpty())
			throw new Exception("no private key in PKCS#12");
		return pairs.get(0);
	}

	/**
	 * @return 키마다 {인증서 DER, 같은 비밀번호의 NPKI 키 파일}
	 */
	public static Vector<byte[][]> loadsPKCS12(String p12FilePath, String password) throws Exception {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12", BC);
			try (FileInputStream in = new FileInputStream(p12FilePath)) {
				ks.load(in, password.toCharArray());
			}
			Vector<byte[][]> pairs = new Vector<byte[][]>();
			for (String alias : sorted(ks.aliases())) {
				if (!ks.isKeyEntry(alias))
					continue;
				PrivateKey key = (PrivateKey) ks.getKey(alias, password.toCharArray());
				pairs.add(new byte[][] { ks.getCertificate(alias).getEncoded(), getEncryptedPrivateKey(key, password) });
			}
			return pairs;
		} catch (Exception e) {
			throw e.getMessage() != null ? e : new Exception(e.toString(), e);
		}
	}

	private static Vector<String> sorted(Enumeration<String> aliases) {
		Vector<String> v = new Vector<String>(Collections.list(aliases));
		Collections.sort(v);
		return v;
	}

	private static byte[] store(KeyStore ks, char[] password) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, password);
		return out.toByteArray();
	}

	private static ASN1ObjectIdentifier algorithm(byte[] keyFile) {
		return EncryptedPrivateKeyInfo.getInstance(keyFile).getEncryptionAlgorithm().getAlgorithm();
	}

	private static boolean isNpki(byte[] keyFile) {
		return SEED_CBC_WITH_SHA1.equals(algorithm(keyFile));
	}

	/** SEED key (first 16 bytes) and IV (SHA-1 of the last 4 bytes, first 16) from PBKDF1-SHA1. */
	private static Cipher seedCipher(int mode, char[] password, byte[] salt, int iterations) throws Exception {
		PKCS5S1ParametersGenerator gen = new PKCS5S1ParametersGenerator(new SHA1Digest());
		gen.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password), salt, iterations);
		byte[] dk = ((KeyParameter) gen.generateDerivedParameters(160)).getKey();
		byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(dk, 16, 20)), 16);
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", BC);
		cipher.init(mode, new SecretKeySpec(dk, 0, 16, "SEED"), new IvParameterSpec(iv));
		return cipher;
	}

	private static byte[] encryptNpki(PrivateKeyInfo info, char[] password) throws Exception {
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		byte[] enc = seedCipher(Cipher.ENCRYPT_MODE, password, salt, ITERATIONS).doFinal(info.getEncoded());
		AlgorithmIdentifier alg = new AlgorithmIdentifier(SEED_CBC_WITH_SHA1, new DERSequence(new ASN1Encodable[] { new DEROctetString(salt), new ASN1Integer(ITERATIONS) }));
		return new EncryptedPrivateKeyInfo(alg, enc).getEncoded();
	}

	private static PrivateKeyInfo decryptNpki(byte[] keyFile, char[] password) throws Exception {
		EncryptedPrivateKeyInfo epki = EncryptedPrivateKeyInfo.getInstance(keyFile);
		if (!SEED_CBC_WITH_SHA1.equals(epki.getEncryptionAlgorithm().getAlgorithm()))
			throw new Exception("not an NPKI key file: " + epki.getEncryptionAlgorithm().getAlgorithm());
		ASN1Sequence params = ASN1Sequence.getInstance(epki.getEncryptionAlgorithm().getParameters());
		byte[] salt = ASN1OctetString.getInstance(params.getObjectAt(0)).getOctets();
		int iterations = ASN1Integer.getInstance(params.getObjectAt(1)).intValueExact();
		try {
			PrivateKeyInfo info = PrivateKeyInfo.getInstance(seedCipher(Cipher.DECRYPT_MODE, password, salt, iterations).doFinal(epki.getEncryptedData()));
			BouncyCastleProvider.getPrivateKey(info).getEncoded();
			return info;
		} catch (Exception e) {
			throw new Exception("wrong password or damaged key file", e);
		}
	}

	private static PrivateKeyInfo decryptUser(byte[] keyFile, char[] password) throws Exception {
		return new PKCS8EncryptedPrivateKeyInfo(keyFile).decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(password));
	}

	private static byte[] random(PrivateKeyInfo info) {
		ASN1Set attrs = info.getAttributes();
		if (attrs == null)
			return null;
		for (ASN1Encodable a : attrs) {
			Attribute attr = Attribute.getInstance(a);
			if (RANDOM_NUM.equals(attr.getAttrType()))
				return DERBitString.getInstance(attr.getAttrValues().getObjectAt(0)).getOctets();
		}
		return null;
	}

	/** The key (a BouncyCastle key) keeps R as a bag attribute, so {@link #getVIDRandom(PrivateKey)} finds it. */
	private static PrivateKey toKey(PrivateKeyInfo info) throws Exception {
		PrivateKey key = BouncyCastleProvider.getPrivateKey(info);
		if (key == null)
			throw new Exception("unsupported key algorithm: " + info.getPrivateKeyAlgorithm().getAlgorithm());
		byte[] r = random(info);
		if (r != null && key instanceof PKCS12BagAttributeCarrier)
			((PKCS12BagAttributeCarrier) key).setBagAttribute(RANDOM_NUM, new DERBitString(r));
		return key;
	}

	private static byte[] random(PrivateKey key) {
		if (!(key instanceof PKCS12BagAttributeCarrier))
			return null;
		ASN1Encodable r = ((PKCS12BagAttributeCarrier) key).getBagAttribute(RANDOM_NUM);
		return r == null ? null : DERBitString.getInstance(r).getOctets();
	}
}
