/*
 * Parses the given bytes into an X509Certificate once, at construction, throwing if they cannot be
 * parsed, and hands toString to the platform's own text dump of that certificate.
 */
package com.lordara.xsafe.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * DER 인증서를 읽어 사람이 읽을 수 있는 형태로 보여준다
 */
public class X509CertImpl {

	private final X509Certificate cert;

	public X509CertImpl(byte[] der) throws Exception {
		cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	public String toString() {
		return cert.toString();
	}
}
