// Stand-in for the vendor's SignKorea CMP client, which can't be had.
package com.lordara.pkix.cmp.client;

import org.bouncycastle.asn1.cmp.PKIBody;

import com.lordara.pkix.cmp.client.util.URI;

/**
 * CMP client for SignKorea: the CA assigns the subject registered for the reference number (admin),
 * and the authorization code (adminPw) keys the request's MAC.
 */
public class PKICMP_SignKorea extends PKICMP {

	public PKICMP_SignKorea(int mode, URI uri) {
		super(mode, uri);
	}

	public void requestIR(String alias, String pass, String owner, String caName, String admin, String adminPw, int n) throws CMPException {
		certRequest(PKIBody.TYPE_INIT_REQ, alias, pass, null, admin, adminPw, n);
	}

	/** Loads the current key file (opened with derPass) and certificate under alias. */
	public void initKeyStore(String caName, String admin, String adminPw, String privatePath, String cerPath, char[] derPass, String alias, String pass) throws CMPException {
		load(alias, pass, derPass, privatePath, cerPath);
	}
}
