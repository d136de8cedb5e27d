// SKELETON stand-in
package com.lordara.inisafesign;
import java.security.cert.X509Certificate;
public class INISAFESign {
	public void setSignatureHashAlg(String a) { throw new UnsupportedOperationException(); }
	public void setSignatureAlg(String a) { throw new UnsupportedOperationException(); }
	public byte[] sign(byte[] c, byte[] k, String pw, byte[] d) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] sign(byte[] c, byte[] k, String pw, byte[] d, boolean s) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] sign(byte[] c, byte[] k, String pw, byte[] d, String oid, boolean s) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] sign(String c, String k, String pw, byte[] d) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] sign(String c, String k, String pw, String d) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] sign(String c, String k, String pw, byte[] d, boolean s) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] sign(String c, String k, String pw, byte[] d, String oid, boolean s) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] sign(X509Certificate c, byte[] k, String pw, byte[] d) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] sign(X509Certificate c, String k, String pw, byte[] d) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] sign(X509Certificate c, byte[] k, char[] pw, byte[] d, String signType, boolean s) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] authSign(String c, String k, String pw, byte[] d) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] authSign(String c, String k, String pw, byte[] d, boolean s) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] authSign(String c, String k, String pw, byte[] d, String oid) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] authSign(String c, String k, String pw, byte[] d, String oid, boolean s) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] authSign(String c, String k, String pw, byte[] d, String oid, String dn) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] authSign(String c, String k, String pw, byte[] d, String oid, String dn, boolean s) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] authSign(String c, String k, String pw, byte[] d, String oid, String dn, String time) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] authSign(String c, String k, String pw, byte[] d, String oid, String dn, String time, boolean s) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] authSign(byte[] c, byte[] k, char[] pw, byte[] d, String oid, boolean convertAuth) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] authSign(String c, String k, char[] pw, byte[] d, String oid, String dn, String authCertInfo, boolean convertAuth) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] signAndRemovePlainData(X509Certificate c, byte[] origin, char[] pw, byte[] d, String dn, boolean checkExp, boolean hashOnly) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] addSignAndRemovePlainData(byte[] signed, X509Certificate c, byte[] origin, char[] pw, String dn, boolean checkExp, boolean hashOnly) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] addSign(String c, String originPath, String k, byte[] signed) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] addSign(byte[] signed, X509Certificate c, byte[] origin, char[] pw, String dn, boolean checkExp) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] addSign(String c, String k, String pw, String msg) throws Exception { throw new UnsupportedOperationException(); }
}
