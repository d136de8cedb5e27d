// Stand-in for the vendor's X509CertImpl (certificate policy and key usage), which can't be had.
package com.lordara.core.x509;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;

/**
 * A certificate parsed from DER, with its policy OIDs and key usage.
 */
public class X509CertImpl {

	private final X509Certificate cert;

	public X509CertImpl(byte[] der) throws Exception {
		cert = x509CertificateInfo.loadCertificate(der);
	}

	/**
	 * @return 인증서 정책 OID들 (쉼표로 구분), 정책이 없으면 null
	 */
	public String getPolicy() {
		byte[] ext = cert.getExtensionValue("2.5.29.32");
		if (ext == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (PolicyInformation pi : CertificatePolicies.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getPolicyInformation()) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(pi.getPolicyIdentifier().getId());
		}
		return sb.toString();
	}

	/**
	 * @return X.509 KeyUsage 비트 (digitalSignature, nonRepudiation, keyEncipherment ...), 없으면 null
	 */
	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}
}
