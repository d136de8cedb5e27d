// SKELETON stand-in
package com.lordara.pki.pkcs10;
import com.lordara.core.wrapper.asn1.AlgorithmID;
public class CertificationRequest {
	public void setPublicKey(java.security.PublicKey k) throws Exception { throw new UnsupportedOperationException(); }
	public void setSubject(String dn) throws Exception { throw new UnsupportedOperationException(); }
	public void sign(java.security.PrivateKey k, AlgorithmID a) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] getEncoded() throws Exception { throw new UnsupportedOperationException(); }
}
