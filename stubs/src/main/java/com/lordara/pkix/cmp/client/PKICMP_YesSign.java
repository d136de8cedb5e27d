// Stand-in for the vendor's yessign CMP client, which can't be had.
package com.lordara.pkix.cmp.client;

import org.bouncycastle.asn1.cmp.PKIBody;

import com.lordara.pkix.cmp.client.util.URI;

/**
 * CMP client for yessign (and CrossCert): the CA assigns the subject registered for the reference
 * number (admin), and the authorization code (adminPw) keys the request's MAC.
 */
public class PKICMP_YesSign extends PKICMP {

	public PKICMP_YesSign(int mode, URI uri) {
		super(mode, uri);
	}

	/** The adapter is the caller's hook; this client keeps the key pairs itself, so it is not called. */
	public void requestIR(String alias, String pass, String owner, String caName, String admin, String adminPw, int n, PKICMPAdapter adapter) throws CMPException {
		certRequest(PKIBody.TYPE_INIT_REQ, alias, pass, null, admin, adminPw, n);
	}

	/** Loads the current key file (opened with derPass) and certificate under alias. */
	public void initKeyStore(String caName, String admin, String adminPw, String privatePath, String cerPath, char[] derPass, String alias, String pass) throws CMPException {
		load(alias, pass, derPass, privatePath, cerPath);
	}
}
