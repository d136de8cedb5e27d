// SKELETON stand-in
package com.lordara.cryptox;
public class SecretKeyFactory {
	public static SecretKeyFactory getInstance(String a, String p) throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException { throw new UnsupportedOperationException(); }
	public SecretKey generateSecret(java.security.spec.KeySpec s) throws java.security.spec.InvalidKeySpecException { throw new UnsupportedOperationException(); }
}
