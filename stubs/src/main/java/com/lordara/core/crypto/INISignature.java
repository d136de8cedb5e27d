// SKELETON stand-in
package com.lordara.core.crypto;
import java.security.PrivateKey;
import java.security.PublicKey;
public class INISignature {
	public boolean doVerify(PublicKey k, byte[] data, String alg, byte[] sig) throws Exception { throw new UnsupportedOperationException(); }
	public boolean doVerify(PublicKey k, byte[] data, byte[] sig, String alg) { throw new UnsupportedOperationException(); }
	public byte[] doSign(PrivateKey k, byte[] data, String alg) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] doSign(PrivateKey k, String sigAlg, byte[] data, String hash) throws Exception { throw new UnsupportedOperationException(); }
}
