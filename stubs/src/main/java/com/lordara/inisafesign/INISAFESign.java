// Stand-in for the vendor's INISAFESign (PKCS#7 signing), which can't be had.
package com.lordara.inisafesign;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jcajce.util.MessageDigestUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.x509.x509CertificateInfo;

/**
 * PKCS#7 SignedData by BouncyCastle's CMS. Every result is the DER, Base64-encoded. The signer's key
 * comes from its key file and password ({@link INIHandlerKeyPair#loadPrivateKey(byte[], char[])}).
 * signType, the session flag, convertAuth, authCertInfo and time change nothing.
 */
public class INISAFESign {

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private String hashAlg;
	private String signatureAlg;

	/** 서명 해시 알고리즘 (없으면 인증서의 해시) */
	public void setSignatureHashAlg(String hashAlg) {
		this.hashAlg = hashAlg;
	}

	/** 서명 알고리즘, 예: "SHA256withRSA" 또는 해시를 뺀 "RSAandMGF1" */
	public void setSignatureAlg(String signatureAlg) {
		this.signatureAlg = signatureAlg;
	}

	public byte[] sign(byte[] cert, byte[] keyFile, String pw, byte[] data) throws Exception {
		return sign(cert, keyFile, pw, data, null, false);
	}

	public byte[] sign(byte[] cert, byte[] keyFile, String pw, byte[] data, boolean isSession) throws Exception {
		return sign(cert, keyFile, pw, data, null, isSession);
	}

	public byte[] sign(byte[] cert, byte[] keyFile, String pw, byte[] data, String dataOid, boolean isSession) throws Exception {
		return sign(null, x509CertificateInfo.loadCertificate(cert), key(keyFile, pw.toCharArray()), data, dataOid, null, false, false, false);
	}

	public byte[] sign(String certPath, String keyPath, String pw, byte[] data) throws Exception {
		return sign(certPath, keyPath, pw, data, null, false);
	}

	public byte[] sign(String certPath, String keyPath, String pw, String data) throws Exception {
		return sign(certPath, keyPath, pw, data.getBytes(), null, false);
	}

	public byte[] sign(String certPath, String keyPath, String pw, byte[] data, boolean isSession) throws Exception {
		return sign(certPath, keyPath, pw, data, null, isSession);
	}

	public byte[] sign(String certPath, String keyPath, String pw, byte[] data, String dataOid, boolean isSession) throws Exception {
		return sign(null, x509CertificateInfo.loadCertificateFromFile(certPath), key(read(keyPath), pw.toCharArray()), data, dataOid, null, false, false, false);
	}

	public byte[] sign(X509Certificate cert, byte[] keyFile, String pw, byte[] data) throws Exception {
		return sign(cert, keyFile, pw.toCharArray(), data, null, false);
	}

	public byte[] sign(X509Certificate cert, String keyPath, String pw, byte[] data) throws Exception {
		return sign(cert, read(keyPath), pw.toCharArray(), data, null, false);
	}

	public byte[] sign(X509Certificate cert, byte[] keyFile, char[] pw, byte[] data, String signType, boolean isSession) throws Exception {
		return sign(null, cert, key(keyFile, pw), data, null, null, false, false, false);
	}

	public byte[] authSign(String certPath, String keyPath, String pw, byte[] acVal) throws Exception {
		return sign(certPath, keyPath, pw, acVal, null, false);
	}

	public byte[] authSign(String certPath, String keyPath, String pw, byte[] acVal, boolean isSession) throws Exception {
		return sign(certPath, keyPath, pw, acVal, null, false);
	}

	public byte[] authSign(String certPath, String keyPath, String pw, byte[] acVal, String dataOid) throws Exception {
		return sign(certPath, keyPath, pw, acVal, dataOid, false);
	}

	public byte[] authSign(String certPath, String keyPath, String pw, byte[] acVal, String dataOid, boolean isSession) throws Exception {
		return sign(certPath, keyPath, pw, acVal, dataOid, false);
	}

	public byte[] authSign(String certPath, String keyPath, String pw, byte[] acVal, String dataOid, String dn) throws Exception {
		return authSign(certPath, keyPath, pw.toCharArray(), acVal, dataOid, dn, null, false);
	}

	public byte[] authSign(String certPath, String keyPath, String pw, byte[] acVal, String dataOid, String dn, boolean isSession) throws Exception {
		return authSign(certPath, keyPath, pw.toCharArray(), acVal, dataOid, dn, null, false);
	}

	public byte[] authSign(String certPath, String keyPath, String pw, byte[] acVal, String dataOid, String dn, String time) throws Exception {
		return authSign(certPath, keyPath, pw.toCharArray(), acVal, dataOid, dn, null, false);
	}

	public byte[] authSign(String certPath, String keyPath, String pw, byte[] acVal, String dataOid, String dn, String time, boolean isSession) throws Exception {
		return authSign(certPath, keyPath, pw.toCharArray(), acVal, dataOid, dn, null, false);
	}

	public byte[] authSign(byte[] cert, byte[] keyFile, char[] pw, byte[] acVal, String dataOid, boolean convertAuth) throws Exception {
		return sign(null, x509CertificateInfo.loadCertificate(cert), key(keyFile, pw), acVal, dataOid, null, false, false, false);
	}

	public byte[] authSign(String certPath, String keyPath, char[] pw, byte[] acVal, String dataOid, String authDN, String authCertInfo, boolean convertAuth) throws Exception {
		return sign(null, x509CertificateInfo.loadCertificateFromFile(certPath), key(read(keyPath), pw), acVal, dataOid, authDN, false, false, false);
	}

	/**
	 * 원문을 뺀 서명 (sign과 같은 인자 순서: 인증서, 키 파일, 비밀번호, 원문).
	 * @param keyFile 키 파일 (XSafeSign의 originData: fileLocation의 내용)
	 * @param isHashOnly 원문 대신 원문의 해시를 서명한다
	 */
	public byte[] signAndRemovePlainData(X509Certificate cert, byte[] keyFile, char[] pw, byte[] data, String dn, boolean isCheckExpirationDate, boolean isHashOnly) throws Exception {
		return sign(null, cert, key(keyFile, pw), data, null, dn, isCheckExpirationDate, true, isHashOnly);
	}

	/** 원문 없는(detached) 서명에 서명을 더한다: 원래 서명의 messageDigest를 다시 서명한다 */
	public byte[] addSignAndRemovePlainData(byte[] signedData, X509Certificate cert, byte[] keyFile, char[] pw, String dn, boolean isCheckExpirationDate, boolean isHashOnly) throws Exception {
		return sign(signedData, cert, key(keyFile, pw), null, null, dn, isCheckExpirationDate, true, isHashOnly);
	}

	/** 암호화하지 않은 PKCS#8 키 파일로 서명을 더한다 */
	public byte[] addSign(String certPath, String originPath, String keyPath, byte[] signedData) throws Exception {
		PrivateKey key = BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(read(keyPath)));
		return sign(signedData, x509CertificateInfo.loadCertificateFromFile(certPath), key, originPath == null ? null : read(originPath), null, null, false, false, false);
	}

	/** @param keyFile 키 파일 (XSafeSign의 originData) */
	public byte[] addSign(byte[] signedData, X509Certificate cert, byte[] keyFile, char[] pw, String dn, boolean isCheckExpirationDate) throws Exception {
		return sign(signedData, cert, key(keyFile, pw), null, null, dn, isCheckExpirationDate, false, false);
	}

	/** @param msg 서명을 더할 SignedData (BASE64) */
	public byte[] addSign(String certPath, String keyPath, String pw, String msg) throws Exception {
		return sign(Base64.getMimeDecoder().decode(msg), x509CertificateInfo.loadCertificateFromFile(certPath), key(read(keyPath), pw.toCharArray()), null, null, null, false, false, false);
	}

	/**
	 * The signing core: a new SignedData, or with signedData one more signer on it (its signers, certificates
	 * and content type kept). content null: the content it holds or, detached, its first signer's digest signed
	 * again. Detached (or added to a detached one) leaves the content out; hashOnly signs the hash of the given content.
	 */
	private byte[] sign(byte[] signedData, X509Certificate cert, PrivateKey key, byte[] content, String dataOid, String dn, boolean checkExpiration,
			boolean detached, boolean hashOnly) throws Exception {
		if (dn != null && dn.length() > 0 && !matches(dn, cert.getSubjectX500Principal()))
			throw new Exception("DN does not match the signer certificate: " + dn);
		if (checkExpiration)
			cert.checkValidity();
		AlgorithmIdentifier digest = hashAlg != null && hashAlg.length() > 0 ? new DefaultDigestAlgorithmIdentifierFinder().find(hashAlg)
				: new DefaultDigestAlgorithmIdentifierFinder().find(Certificate.getInstance(cert.getEncoded()).getSignatureAlgorithm());
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		List<Object> certs = new ArrayList<Object>();
		certs.add(cert);
		ASN1ObjectIdentifier type = dataOid != null && dataOid.length() > 0 ? new ASN1ObjectIdentifier(dataOid) : CMSObjectIdentifiers.data;
		if (signedData != null) {
			CMSSignedData old = new CMSSignedData(signedData);
			gen.addSigners(old.getSignerInfos());
			certs.addAll(old.getCertificates().getMatches(null));
			type = old.getSignedContentType();
			detached |= old.getSignedContent() == null;
			if (content == null && old.getSignedContent() != null) {
				content = (byte[]) old.getSignedContent().getContent();
				hashOnly = false;
			} else if (content == null) {
				SignerInformation first = old.getSignerInfos().iterator().next();
				digest = first.getDigestAlgorithmID();
				final byte[] value = ASN1OctetString.getInstance(first.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets();
				digests = alg -> new DigestCalculator() {
					public AlgorithmIdentifier getAlgorithmIdentifier() { return alg; }
					public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
					public byte[] getDigest() { return value; }
				};
				content = new byte[0];
				hashOnly = false;
			}
		}
		String hash = MessageDigestUtils.getDigestName(digest.getAlgorithm()).replaceFirst("^SHA-", "SHA");
		String keyAlg = "EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm();
		String sigAlg = signatureAlg == null || signatureAlg.length() == 0 ? hash + "with" + keyAlg
				: signatureAlg.toUpperCase().contains("WITH") ? signatureAlg : hash + "with" + signatureAlg;
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digests).build(new JcaContentSignerBuilder(sigAlg).setProvider(BC).build(key), cert));
		gen.addCertificates(new JcaCertStore(certs));
		if (hashOnly)
			content = MessageDigest.getInstance(digest.getAlgorithm().getId(), BC).digest(content);
		CMSTypedData typed = new CMSProcessableByteArray(type, content);
		return Base64.getEncoder().encode(gen.generate(typed, !detached).getEncoded("DER"));
	}

	private static boolean matches(String dn, X500Principal subject) {
		try {
			return new X500Principal(dn).equals(subject);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static PrivateKey key(byte[] keyFile, char[] pw) throws Exception {
		return INIHandlerKeyPair.loadPrivateKey(keyFile, pw);
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}
}
