// Stand-in for the vendor's PKCS#10 CertificationRequest, which can't be had.
package com.lordara.pki.pkcs10;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import com.lordara.core.wrapper.asn1.AlgorithmID;

/**
 * A PKCS#10 certification request (BouncyCastle): subject DN and public key, signed with the private key.
 */
public class CertificationRequest {

	private PublicKey publicKey;
	private X500Principal subject;
	private PKCS10CertificationRequest request;

	public void setPublicKey(PublicKey key) {
		publicKey = key;
	}

	/** @param dn DN text (RFC 2253), e.g. "CN=a,OU=b,O=c,C=KR" */
	public void setSubject(String dn) {
		subject = new X500Principal(dn);
	}

	public void sign(PrivateKey key, AlgorithmID alg) throws Exception {
		request = new JcaPKCS10CertificationRequestBuilder(subject, publicKey).build(new JcaContentSignerBuilder(alg.getName()).build(key));
	}

	/** @return the DER of the signed request */
	public byte[] getEncoded() throws Exception {
		return request.getEncoded();
	}
}
