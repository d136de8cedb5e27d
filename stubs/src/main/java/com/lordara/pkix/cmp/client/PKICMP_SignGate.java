// Stand-in for the vendor's SignGate CMP client, which can't be had.
package com.lordara.pkix.cmp.client;

import org.bouncycastle.asn1.cmp.PKIBody;

import com.lordara.pkix.cmp.client.util.URI;

/**
 * CMP client for SignGate: n = 2 asks for a signing and a KM (key management) pair. Reissue goes by key
 * recovery request (KRR).
 */
public class PKICMP_SignGate extends PKICMP {

	public PKICMP_SignGate(int mode, URI uri) {
		super(mode, uri);
	}

	public void requestIR(String alias, String pass, String owner, String caName, String admin, String adminPw, int n) throws CMPException {
		certRequest(PKIBody.TYPE_INIT_REQ, alias, pass, null, admin, adminPw, n);
	}

	public void requestKRR(String alias, String pass, String owner, String caName, String admin, String adminPw, int n) throws CMPException {
		certRequest(PKIBody.TYPE_KEY_RECOVERY_REQ, alias, pass, null, admin, adminPw, n);
	}

	/** Loads the current signing and KM key files (opened with derPass) and certificates under alias. */
	public void initKeyStore(String caName, String admin, String adminPw, String signPriv, String signCer, String kmPriv, String kmCer, char[] derPass, String alias, String pass) throws CMPException {
		load(alias, pass, derPass, signPriv, signCer, kmPriv, kmCer);
	}

	/** @return the KM certificate (DER) */
	public byte[] getUserEncCert(String alias) throws Exception {
		return cert(alias, 1);
	}

	/** @return the KM key as an NPKI key file under pw */
	public byte[] getEncUserEncPrivateKey(String alias, String pass, char[] pw) throws Exception {
		return encryptedKey(alias, pass, pw, 1);
	}
}
