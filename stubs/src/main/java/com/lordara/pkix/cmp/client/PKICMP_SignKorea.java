// SKELETON stand-in
package com.lordara.pkix.cmp.client;
import com.lordara.pkix.cmp.client.util.URI;
public class PKICMP_SignKorea {
	public PKICMP_SignKorea(int mode, URI u) { throw new UnsupportedOperationException(); }
	public void requestGetCACert(String ca, String admin, String adminPw) throws CMPException { throw new UnsupportedOperationException(); }
	public void requestIR(String alias, String pass, String owner, String ca, String admin, String adminPw, int n) throws CMPException { throw new UnsupportedOperationException(); }

	public void initKeyStore(String ca, String admin, String adminPw, String priv, String cer, char[] pw, String alias, String pass) throws CMPException { throw new UnsupportedOperationException(); }
	public void requestPreKUR(String alias, String pass) throws CMPException { throw new UnsupportedOperationException(); }
	public void requestKUR(String alias, String pass, String owner, int n) throws CMPException { throw new UnsupportedOperationException(); }
	public byte[] getUserCert(String alias) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] getEncUserPrivateKey(String alias, String pass, char[] pw) throws Exception { throw new UnsupportedOperationException(); }
}
