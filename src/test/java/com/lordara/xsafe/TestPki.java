/*
 * Builds throwaway certificates and key files for tests. ca makes a self-signed root, cert issues
 * an end-entity certificate from it, keyFile wraps a private key (optionally with the VID random
 * R) in the format INIHandlerKeyPair writes, and user and km put certificate and key pairs on
 * disk. Serial numbers come from one static counter shared by every certificate built in the
 * process. Each pair is a fresh 2048-bit RSA key.
 */
package com.lordara.xsafe;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.lordara.core.crypto.INIHandlerKeyPair;

/**
 * Test PKI made with BouncyCastle: CAs, NPKI user certificates (policy OID, KISA VID), key files, and the
 * NPKI directory layout <root>/NPKI/<CA>/USER/<user>/{signCert.der, signPri.key, kmCert.der, kmPri.key}.
 */
public final class TestPki {

	/** public NPKI policy OID: yessign personal (범용 개인) */
	public static final String YESSIGN_PERSONAL = "1.2.410.200005.1.1.1";
	/**
	 * Must equal the otherName type that x509CertificateInfo.checkVID looks for, or that reader
	 * never finds the VID.
	 */
	private static final ASN1ObjectIdentifier IDENTIFY_DATA = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");
	/**
	 * Attribute type under which keyFile stores R among the PrivateKeyInfo attributes.
	 */
	private static final ASN1ObjectIdentifier VID_RANDOM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Seeded with the current time and incremented by builder for each certificate, so serials
	 * differ within a run.
	 */
	private static long serial = System.currentTimeMillis();

	public static class Ca {
		public KeyPair keys;
		public X509Certificate cert;
	}

	public static class User {
		public KeyPair keys;
		public X509Certificate cert;
		/** VID random R in the key file (null: none) */
		public byte[] r;
		/**
		 * dir is the user's folder in the NPKI layout; certFile and keyFile are the signCert.der
		 * and signPri.key written there.
		 */
		public File dir, certFile, keyFile;
	}

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	public static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	/** A self-signed CA, e.g. "CN=yessignCA Class 2,OU=AccreditedCA,O=yessign,C=KR". */
	public static Ca ca(String dn) throws Exception {
		Ca ca = new Ca();
		ca.keys = rsa();
		// Issuer and subject are the same name and the certificate is signed with its own key,
		// which makes it self-signed; valid for 3650 days.
		X509v3CertificateBuilder b = builder(name(dn), name(dn), ca.keys.getPublic(), 3650);
		// Critical basicConstraints with cA set, so the certificate can act as an issuer.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		ca.cert = sign(b, ca.keys.getPrivate());
		return ca;
	}

	/**
	 * A certificate from the CA.
	 * @param policyOid certificate policy (null: none)
	 * @param signing key usage digitalSignature+nonRepudiation (true) or keyEncipherment (false)
	 * @param idn ID number for the VID (null: no VID); r the VID random
	 * @param days validity from now (negative: already expired)
	 */
	public static X509Certificate cert(Ca ca, String subjectDn, PublicKey key, String policyOid, boolean signing, String idn, byte[] r, int days) throws Exception {
		// The issuer name is taken from the CA certificate's subject, so the issued certificate
		// links to the CA by name.
		X509v3CertificateBuilder b = builder(name(ca.cert.getSubjectX500Principal().getName()), name(subjectDn), key, days);
		if (policyOid != null)
			b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policyOid))));
		// Critical keyUsage: digitalSignature plus nonRepudiation for signing certificates, only
		// keyEncipherment otherwise.
		b.addExtension(Extension.keyUsage, true, new KeyUsage(signing ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation : KeyUsage.keyEncipherment));
		// Without an ID number no subjectAltName is added at all, so the certificate carries no
		// VID.
		if (idn != null)
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.otherName, new OtherName(IDENTIFY_DATA, identifyData(subjectDn, idn, r)))));
		return sign(b, ca.keys.getPrivate());
	}

	/** KISA identify data: SEQUENCE { realName, SEQUENCE { SEQUENCE { VID } } }, VID = SEQUENCE { sha256, h(h(SEQUENCE { idn, R })) } */
	private static ASN1Encodable identifyData(String realName, String idn, byte[] r) throws Exception {
		// Its OID goes into the AlgorithmIdentifier, and checkVID gets its MessageDigest from that
		// OID, so the two stay in step.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// Double hash over the DER of SEQUENCE { PrintableString idn, BIT STRING r }, the same
		// bytes checkVID rebuilds; any change here must be mirrored there.
		byte[] vid = md.digest(md.digest(new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(r) }).getEncoded()));
		DERSequence vidSeq = new DERSequence(new ASN1Encodable[] { new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(vid) });
		// checkVID finds the VID by recursive search: the outer sequence starts with a string, the
		// next level's first element is a sequence rather than an OID, the level after holds only
		// one element, so the match lands on vidSeq.
		return new DERSequence(new ASN1Encodable[] { new DERUTF8String(realName), new DERSequence(new DERSequence(vidSeq)) });
	}

	/** A key file in the NPKI form (INIHandlerKeyPair), carrying R when r is not null. */
	public static byte[] keyFile(PrivateKey key, byte[] r, String password) throws Exception {
		// The key's PKCS#8 encoding, decoded so an attribute can be added.
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(key.getEncoded());
		if (r != null)
			info = new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey(), new DERSet(new Attribute(VID_RANDOM, new DERSet(new DERBitString(r)))));
		// Goes through a password-encrypted PKCS#8 file so INIHandlerKeyPair can load the key,
		// then writes it back in its own encrypted form under the same password.
		PrivateKey withR = INIHandlerKeyPair.loadUserPrivateKey(userKeyFile(info, password), password.toCharArray());
		return INIHandlerKeyPair.getEncryptedPrivateKey(withR, password);
	}

	/** A key file in the plain PBES2 PKCS#8 form ("user" key form). */
	public static byte[] userKeyFile(PrivateKey key, String password) throws Exception {
		return userKeyFile(PrivateKeyInfo.getInstance(key.getEncoded()), password);
	}

	private static byte[] userKeyFile(PrivateKeyInfo info, String password) throws Exception {
		// AES-256-CBC PBES2 encryption through BouncyCastle's OpenSSL encryptor, using the local
		// provider instance rather than a registered one.
		return new PKCS8EncryptedPrivateKeyInfoBuilder(info).build(
				new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(BC).setPassword(password.toCharArray()).build()).getEncoded();
	}

	/**
	 * A signing user with VID, laid out as root/NPKI/caDir/USER/subjectDn/signCert.der and signPri.key.
	 */
	public static User user(File root, String caDir, Ca ca, String subjectDn, String policyOid, String idn, String password) throws Exception {
		User u = new User();
		u.keys = rsa();
		// A 20-byte R only when a VID is wanted; otherwise the key file gets no R.
		u.r = idn == null ? null : random(20);
		u.cert = cert(ca, subjectDn, u.keys.getPublic(), policyOid, true, idn, u.r, 365);
		// The subject DN is used as the folder name exactly as given, commas included.
		u.dir = new File(root, "NPKI/" + caDir + "/USER/" + subjectDn);
		u.certFile = write(new File(u.dir, "signCert.der"), u.cert.getEncoded());
		u.keyFile = write(new File(u.dir, "signPri.key"), keyFile(u.keys.getPrivate(), u.r, password));
		return u;
	}

	/** Adds a KM (encryption) pair kmCert.der / kmPri.key beside the user's signing pair; returns its certificate. */
	public static X509Certificate km(User u, Ca ca, String policyOid, String password) throws Exception {
		KeyPair kp = rsa();
		// Same subject as the signing certificate, but keyEncipherment usage and no VID, and its
		// key file gets no R.
		X509Certificate c = cert(ca, u.cert.getSubjectX500Principal().getName(), kp.getPublic(), policyOid, false, null, null, 365);
		write(new File(u.dir, "kmCert.der"), c.getEncoded());
		write(new File(u.dir, "kmPri.key"), keyFile(kp.getPrivate(), null, password));
		return c;
	}

	public static File write(File f, byte[] data) throws Exception {
		// Creates missing parent folders so callers can write into the nested layout in one call.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	private static X500Name name(String dn) {
		// Parses the string DN with X500Principal and reads its DER back as a BouncyCastle
		// X500Name.
		return X500Name.getInstance(new X500Principal(dn).getEncoded());
	}

	private static X509v3CertificateBuilder builder(X500Name issuer, X500Name subject, PublicKey key, int days) {
		long now = System.currentTimeMillis(), day = 86400000L;
		// For negative days the whole window lies in the past: days = -1 gives notBefore now - 2
		// days and notAfter now - 1 day, so the certificate is already expired; days = 30 gives
		// now - 1 day to now + 30 days, valid at once.
		Date from = new Date(days < 0 ? now + (days - 1) * day : now - day);
		return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial++), from, new Date(now + days * day), subject, key);
	}

	private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
		// Signs with SHA256withRSA, then reparses the DER with the JDK CertificateFactory so
		// callers get a standard X509Certificate.
		byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)).getEncoded();
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}
}
