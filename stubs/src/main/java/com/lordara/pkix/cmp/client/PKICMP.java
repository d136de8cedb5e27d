// SKELETON stand-in
package com.lordara.pkix.cmp.client;
import com.lordara.pkix.cmp.client.util.URI;
public class PKICMP {
	public PKICMP(int mode, URI u) { throw new UnsupportedOperationException(); }
	public void requestIR(String alias, String pass, String owner, String admin, String adminPw, int type) throws CMPException { throw new UnsupportedOperationException(); }
	public byte[] getUserCert(String alias) throws Exception { throw new UnsupportedOperationException(); }
	public byte[] getEncUserPrivateKey(String alias, String pass, char[] pw) throws Exception { throw new UnsupportedOperationException(); }
}
