// SKELETON stand-in
package com.lordara.core.x509;
public class X509CertImpl {
	public X509CertImpl(byte[] der) throws Exception { throw new UnsupportedOperationException(); }
	public String getPolicy() { throw new UnsupportedOperationException(); }
	public boolean[] getKeyUsage() { throw new UnsupportedOperationException(); }
}
