// SKELETON stand-in
package com.lordara.core.x509;
import java.security.cert.X509Certificate;
public class x509CertificateInfo {
	public static X509Certificate loadCertificate(byte[] d) throws Exception { throw new UnsupportedOperationException(); }
	public static X509Certificate loadCertificate(java.io.InputStream d) throws Exception { throw new UnsupportedOperationException(); }
	public static X509Certificate loadCertificate(String pem) throws Exception { throw new UnsupportedOperationException(); }
	public static X509Certificate loadCertificateFromFile(String path) throws Exception { throw new UnsupportedOperationException(); }
	public static String getCertOID(X509Certificate c) { throw new UnsupportedOperationException(); }
}
