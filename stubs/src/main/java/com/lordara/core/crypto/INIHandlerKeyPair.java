// SKELETON stand-in
package com.lordara.core.crypto;
import java.security.PrivateKey;
import java.security.cert.Certificate;
public class INIHandlerKeyPair {
	public static PrivateKey loadPrivateKey(String p, String pw) throws Exception { throw new UnsupportedOperationException(); }
	public static PrivateKey loadPrivateKey(byte[] p, char[] pw) throws Exception { throw new UnsupportedOperationException(); }
	public static PrivateKey loadUserPrivateKey(String p, String pw) throws Exception { throw new UnsupportedOperationException(); }
	public static PrivateKey loadUserPrivateKey(byte[] p, char[] pw) throws Exception { throw new UnsupportedOperationException(); }
	public static byte[] doPrivateKeyChangePassword(byte[] k, char[] o, char[] n) throws Exception { throw new UnsupportedOperationException(); }
	public static byte[] doPrivateKeyChangePassword(String k, String o, String n) throws Exception { throw new UnsupportedOperationException(); }
	public static byte[] getVIDRandom(String k, String pw) throws Exception { throw new UnsupportedOperationException(); }
	public static byte[] getVIDRandom(byte[] k, char[] pw) throws Exception { throw new UnsupportedOperationException(); }
	public static byte[] getVIDRandom(PrivateKey k) throws Exception { throw new UnsupportedOperationException(); }
	public static byte[] getEncryptedPrivateKey(PrivateKey k, String pw) throws Exception { throw new UnsupportedOperationException(); }
	public static byte[] getEncryptedPrivateKey(PrivateKey k, char[] pw) throws Exception { throw new UnsupportedOperationException(); }
	public static byte[] savePKCS12(Certificate[] c, PrivateKey[] k, char[] pw) throws Exception { throw new UnsupportedOperationException(); }
	public static byte[] savePKCS12(Certificate[] c, PrivateKey k, String pw) throws Exception { throw new UnsupportedOperationException(); }
	public static byte[][] loadPKCS12(String p, String pw) throws Exception { throw new UnsupportedOperationException(); }
	public static java.util.Vector loadsPKCS12(String p, String pw) throws Exception { throw new UnsupportedOperationException(); }
}
