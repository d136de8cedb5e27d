// SKELETON stand-in
package com.lordara.cryptox;
public class Cipher {
	public static Cipher getInstance(String t, String p) throws java.security.GeneralSecurityException { throw new UnsupportedOperationException(); }
	public void init(int m, SecretKey k) throws java.security.GeneralSecurityException { throw new UnsupportedOperationException(); }
	public void init(int m, SecretKey k, com.lordara.cryptox.spec.IvParameterSpec iv) throws java.security.GeneralSecurityException { throw new UnsupportedOperationException(); }
	public byte[] doFinal(byte[] d) throws java.security.GeneralSecurityException { throw new UnsupportedOperationException(); }
}
