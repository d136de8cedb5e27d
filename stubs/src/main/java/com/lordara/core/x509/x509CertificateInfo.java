// Stand-in for the vendor's x509CertificateInfo (certificate loading), which can't be had.
package com.lordara.core.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CertificatePolicies;

import com.lordara.asn1.useful.Name;

/**
 * Loads X.509 certificates (DER or PEM) through the JDK. The certificates answer
 * {@link X509Certificate#getSubjectDN()} and {@link X509Certificate#getIssuerDN()} with a {@link Name}.
 */
public class x509CertificateInfo {

	public static X509Certificate loadCertificate(byte[] der) throws Exception {
		if (der == null)
			throw new IllegalArgumentException("no certificate data");
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		return new NamedCertificate(cert);
	}

	public static X509Certificate loadCertificate(InputStream in) throws Exception {
		if (in == null)
			throw new IOException("no certificate stream");
		try {
			return loadCertificate(in.readAllBytes());
		} finally {
			in.close();
		}
	}

	/**
	 * @param pem 머리/꼬리 줄("-----...-----") 사이의 BASE64 인증서 텍스트
	 */
	public static X509Certificate loadCertificate(String pem) throws Exception {
		String body = pem.replaceAll("-----[^-]*-----", "");
		return loadCertificate(Base64.getMimeDecoder().decode(body.trim()));
	}

	public static X509Certificate loadCertificateFromFile(String path) throws Exception {
		byte[] data = Files.readAllBytes(Paths.get(path));
		if (data.length > 0 && data[0] == 0x30)
			return loadCertificate(data);
		return loadCertificate(new String(data, StandardCharsets.US_ASCII));
	}

	/**
	 * @return 첫 번째 인증서 정책 OID, 없으면 null
	 */
	public static String getCertOID(X509Certificate cert) {
		try {
			byte[] ext = cert.getExtensionValue("2.5.29.32");
			if (ext == null)
				return null;
			CertificatePolicies policies = CertificatePolicies.getInstance(ASN1OctetString.getInstance(ext).getOctets());
			return policies.getPolicyInformation()[0].getPolicyIdentifier().getId();
		} catch (Exception e) {
			return null;
		}
	}

	/** A JDK certificate whose subject and issuer DNs are {@link Name}s. */
	static class NamedCertificate extends X509Certificate {
		private final X509Certificate c;

		NamedCertificate(X509Certificate c) {
			this.c = c;
		}

		public Principal getSubjectDN() {
			return new Name(c.getSubjectX500Principal().getName());
		}

		public Principal getIssuerDN() {
			return new Name(c.getIssuerX500Principal().getName());
		}

		public X500Principal getSubjectX500Principal() { return c.getSubjectX500Principal(); }
		public X500Principal getIssuerX500Principal() { return c.getIssuerX500Principal(); }
		public void checkValidity() throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException { c.checkValidity(); }
		public void checkValidity(Date d) throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException { c.checkValidity(d); }
		public int getVersion() { return c.getVersion(); }
		public BigInteger getSerialNumber() { return c.getSerialNumber(); }
		public Date getNotBefore() { return c.getNotBefore(); }
		public Date getNotAfter() { return c.getNotAfter(); }
		public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException { return c.getTBSCertificate(); }
		public byte[] getSignature() { return c.getSignature(); }
		public String getSigAlgName() { return c.getSigAlgName(); }
		public String getSigAlgOID() { return c.getSigAlgOID(); }
		public byte[] getSigAlgParams() { return c.getSigAlgParams(); }
		public boolean[] getIssuerUniqueID() { return c.getIssuerUniqueID(); }
		public boolean[] getSubjectUniqueID() { return c.getSubjectUniqueID(); }
		public boolean[] getKeyUsage() { return c.getKeyUsage(); }
		public java.util.List<String> getExtendedKeyUsage() throws java.security.cert.CertificateParsingException { return c.getExtendedKeyUsage(); }
		public java.util.Collection<java.util.List<?>> getSubjectAlternativeNames() throws java.security.cert.CertificateParsingException { return c.getSubjectAlternativeNames(); }
		public int getBasicConstraints() { return c.getBasicConstraints(); }
		public byte[] getEncoded() throws java.security.cert.CertificateEncodingException { return c.getEncoded(); }
		public void verify(PublicKey key) throws java.security.cert.CertificateException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, java.security.NoSuchProviderException, java.security.SignatureException { c.verify(key); }
		public void verify(PublicKey key, String provider) throws java.security.cert.CertificateException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, java.security.NoSuchProviderException, java.security.SignatureException { c.verify(key, provider); }
		public void verify(PublicKey key, java.security.Provider provider) throws java.security.cert.CertificateException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, java.security.SignatureException { c.verify(key, provider); }
		public String toString() { return c.toString(); }
		public PublicKey getPublicKey() { return c.getPublicKey(); }
		public boolean hasUnsupportedCriticalExtension() { return c.hasUnsupportedCriticalExtension(); }
		public Set<String> getCriticalExtensionOIDs() { return c.getCriticalExtensionOIDs(); }
		public Set<String> getNonCriticalExtensionOIDs() { return c.getNonCriticalExtensionOIDs(); }
		public byte[] getExtensionValue(String oid) { return c.getExtensionValue(oid); }
	}
}
