// SKELETON stand-in
package com.lordara.provider.crypto.rsa;
public class RSAKeyPairGenerator {
	public void initialize(int n) { throw new UnsupportedOperationException(); }
	public java.security.KeyPair generateKeyPair() { throw new UnsupportedOperationException(); }
}
