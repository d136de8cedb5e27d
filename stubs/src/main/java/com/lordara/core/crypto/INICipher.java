// SKELETON stand-in
package com.lordara.core.crypto;
import java.security.PrivateKey;
import java.security.PublicKey;
public class INICipher {
	public byte[] Symmetric_encrypt(byte[] key, byte[] iv, String alg, byte[] data) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] Symmetric_encrypt(javax.crypto.SecretKey key, byte[] iv, String alg, byte[] data) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] Symmetric_decrypt(byte[] key, byte[] iv, String alg, byte[] data) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] Symmetric_decrypt(javax.crypto.SecretKey key, byte[] iv, String alg, byte[] data) throws Exception { throw new UnsupportedOperationException(); }
	public com.lordara.cryptox.SecretKey Symmetric_makeSessionKey(String alg) throws Exception { throw new UnsupportedOperationException(); }
	public com.lordara.cryptox.SecretKey Symmetric_makeSessionKey(byte[] key, String alg) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] Asymmetric_encrypt(PublicKey k, String alg, byte[] d) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] Asymmetric_encrypt(PublicKey k, String alg, String hash, byte[] d) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] Asymmetric_encrypt(PrivateKey k, String alg, byte[] d) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] Asymmetric_encrypt(PrivateKey k, String alg, String hash, byte[] d) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] Asymmetric_decrypt(PrivateKey k, String alg, byte[] d) throws Exception { throw new UnsupportedOperationException(); }
}
