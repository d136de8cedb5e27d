package com.lordara.xsafe.util;

import java.security.cert.X509Certificate;

/**
 * 인증서 로드 (com.lordara.core.x509.x509CertificateInfo) 와 VID 확인
 */
public class x509CertificateInfo extends com.lordara.core.x509.x509CertificateInfo {

	public boolean checkVID(X509Certificate cert, String idn, byte[] random) throws Exception {
		throw new UnsupportedOperationException();
	}
}
