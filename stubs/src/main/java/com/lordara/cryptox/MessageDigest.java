// SKELETON stand-in
package com.lordara.cryptox;
public abstract class MessageDigest extends java.security.MessageDigest {
	protected MessageDigest(String a) { super(a); }
	public static java.security.MessageDigest getInstance(String a, String p) throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException { throw new UnsupportedOperationException(); }
}
