// Stand-in for the vendor's CMP client (PKICMP), which can't be had.
package com.lordara.pkix.cmp.client;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.KeyRecRepContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcaCertificateRequestMessageBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.pkix.cmp.client.util.URI;

/**
 * A CMP client: RFC 4210 messages (BouncyCastle), one DER PKIMessage each way over a plain socket.
 * It makes the RSA key pairs itself and keeps them with the issued certificates per alias in memory
 * (pair 0: signing, pair 1: KM). Requests under a reference number are protected with a password-based
 * MAC keyed by the SHA-256 (hex) of the authorization code; key updates are signed with the current
 * key. The server is the one the URI names, unless the system properties {@code cmp.server.host} /
 * {@code cmp.server.port} name another.
 */
public class PKICMP {

	private static final GeneralName NO_NAME = new GeneralName(new X500Name(new RDN[0]));
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A key store entry: its password, key pairs and certificates. */
	private static class Entry {
		final String pass;
		final KeyPair[] keys;
		final X509Certificate[] certs;

		Entry(String pass, KeyPair[] keys, X509Certificate[] certs) {
			this.pass = pass;
			this.keys = keys;
			this.certs = certs;
		}
	}

	private interface Step {
		void run() throws Exception;
	}

	/** CMP protocol version of the requests (1: cmp1999, 2: cmp2000) */
	private final int mode;
	private final URI uri;
	private final Map<String, Entry> store = new HashMap<String, Entry>();
	private X509Certificate caCert;

	public PKICMP(int mode, URI uri) {
		this.mode = mode;
		this.uri = uri;
	}

	/**
	 * Initialization request for one key pair, for the subject DN the URI's path carries; when the path
	 * is no DN (e.g. it names the CA) the CA gives its registered subject. The type is not sent.
	 */
	public void requestIR(String alias, String pass, String owner, String admin, String adminPw, int type) throws CMPException {
		certRequest(PKIBody.TYPE_INIT_REQ, alias, pass, uri.getPath().contains("=") ? X500Name.getInstance(new X500Principal(uri.getPath()).getEncoded()) : null, admin, adminPw, 1);
	}

	/** Fetches the CA certificate; the certificates issued later are checked against it. */
	public void requestGetCACert(String caName, String admin, String adminPw) throws CMPException {
		call(PKIBody.TYPE_GEN_MSG, () -> caCert = caCert(send(mac(caCertsRequest(), admin, adminPw), PKIBody.TYPE_GEN_MSG)));
	}

	/** Asks the CA for its certificate under the current key, and checks that the current certificate is from it. */
	public void requestPreKUR(String alias, String pass) throws CMPException {
		call(PKIBody.TYPE_GEN_MSG, () -> {
			Entry e = entry(alias, pass);
			caCert = caCert(send(signed(caCertsRequest(), e), PKIBody.TYPE_GEN_MSG));
			e.certs[0].verify(caCert.getPublicKey());
		});
	}

	/** Key update for n new key pairs, signed with the current key; the new pairs replace the entry's. */
	public void requestKUR(String alias, String pass, String owner, int n) throws CMPException {
		certRequest(PKIBody.TYPE_KEY_UPDATE_REQ, alias, pass, null, null, null, n);
	}

	public byte[] getUserCert(String alias) throws Exception {
		return store.get(alias).certs[0].getEncoded();
	}

	/** @return the new signing key as an NPKI key file under pw */
	public byte[] getEncUserPrivateKey(String alias, String pass, char[] pw) throws Exception {
		return encryptedKey(alias, pass, pw, 0);
	}

	byte[] encryptedKey(String alias, String pass, char[] pw, int i) throws Exception {
		if (pw == null)
			throw new Exception("no password for the key file");
		return INIHandlerKeyPair.getEncryptedPrivateKey(entry(alias, pass).keys[i].getPrivate(), pw);
	}

	byte[] cert(String alias, int i) throws Exception {
		return store.get(alias).certs[i].getEncoded();
	}

	/** Loads the current key files and certificates (pairs of paths: key file, certificate) under alias. */
	void load(String alias, String pass, char[] derPass, String... paths) throws CMPException {
		call(PKIBody.TYPE_KEY_UPDATE_REQ, () -> {
			int n = paths.length / 2;
			KeyPair[] keys = new KeyPair[n];
			X509Certificate[] certs = new X509Certificate[n];
			for (int i = 0; i < n; i++) {
				certs[i] = certificate(Files.readAllBytes(Paths.get(paths[2 * i + 1])));
				PrivateKey key = INIHandlerKeyPair.loadPrivateKey(Files.readAllBytes(Paths.get(paths[2 * i])), derPass);
				keys[i] = new KeyPair(certs[i].getPublicKey(), key);
			}
			store.put(alias, new Entry(pass, keys, certs));
		});
	}

	/** IR, KRR (MAC under the authorization code) or KUR (signed with the current key) for n new key pairs. */
	void certRequest(int type, String alias, String pass, X500Name subject, String admin, String adminPw, int n) throws CMPException {
		call(type, () -> {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			KeyPair[] keys = new KeyPair[n];
			CertReqMsg[] msgs = new CertReqMsg[n];
			for (int i = 0; i < n; i++) {
				keys[i] = g.generateKeyPair();
				JcaCertificateRequestMessageBuilder b = new JcaCertificateRequestMessageBuilder(BigInteger.valueOf(i));
				b.setPublicKey(keys[i].getPublic());
				if (subject != null)
					b.setSubject(subject);
				b.setAuthInfoSender(NO_NAME);
				b.setProofOfPossessionSigningKeySigner(signer(keys[i].getPrivate()));
				msgs[i] = b.build().toASN1Structure();
			}
			PKIBody body = new PKIBody(type, new CertReqMessages(msgs));
			PKIBody rep = send(type == PKIBody.TYPE_KEY_UPDATE_REQ ? signed(body, entry(alias, pass)) : mac(body, admin, adminPw), type);
			CMPCertificate[] issued = new CMPCertificate[n];
			if (rep.getType() == PKIBody.TYPE_KEY_RECOVERY_REP) {
				KeyRecRepContent k = KeyRecRepContent.getInstance(rep.getContent());
				issued[0] = k.getNewSigCert();
				for (int i = 1; i < n; i++)
					issued[i] = k.getKeyPairHist()[i - 1].getCertOrEncCert().getCertificate();
			} else {
				for (CertResponse r : CertRepMessage.getInstance(rep.getContent()).getResponse())
					issued[r.getCertReqId().intValueExact()] = r.getCertifiedKeyPair().getCertOrEncCert().getCertificate();
			}
			X509Certificate[] certs = new X509Certificate[n];
			for (int i = 0; i < n; i++) {
				certs[i] = certificate(issued[i].getEncoded());
				if (caCert != null)
					certs[i].verify(caCert.getPublicKey());
			}
			store.put(alias, new Entry(pass, keys, certs));
		});
	}

	private Entry entry(String alias, String pass) throws Exception {
		Entry e = store.get(alias);
		if (e == null || !e.pass.equals(pass))
			throw new Exception("no key store entry " + alias + " under this password");
		return e;
	}

	/** Runs a step; a failure of the client itself becomes a CMPException with error and class code -1. */
	private static void call(int method, Step step) throws CMPException {
		try {
			step.run();
		} catch (CMPException e) {
			throw e;
		} catch (Exception e) {
			throw new CMPException(e.toString(), -1, -1, method, e);
		}
	}

	private static PKIBody caCertsRequest() {
		return new PKIBody(PKIBody.TYPE_GEN_MSG, new GenMsgContent(new InfoTypeAndValue(CMPObjectIdentifiers.id_it_caCerts)));
	}

	private static X509Certificate caCert(PKIBody genp) throws Exception {
		ASN1Sequence certs = ASN1Sequence.getInstance(GenRepContent.getInstance(genp.getContent()).toInfoTypeAndValueArray()[0].getInfoValue());
		return certificate(certs.getObjectAt(0).toASN1Primitive().getEncoded());
	}

	private static X509Certificate certificate(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	private static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(key);
	}

	private ProtectedPKIMessageBuilder header(PKIBody body) {
		byte[] id = new byte[16], nonce = new byte[16];
		RANDOM.nextBytes(id);
		RANDOM.nextBytes(nonce);
		return new ProtectedPKIMessageBuilder(mode, NO_NAME, NO_NAME).setTransactionID(id).setSenderNonce(nonce)
				.setMessageTime(new Date()).setBody(body);
	}

	private PKIMessage mac(PKIBody body, String admin, String adminPw) throws Exception {
		return header(body).setSenderKID(admin.getBytes(StandardCharsets.UTF_8))
				.build(new PKMACBuilder(new JcePKMACValuesCalculator()).build(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(adminPw.getBytes(StandardCharsets.UTF_8))).toCharArray())).toASN1Structure();
	}

	private PKIMessage signed(PKIBody body, Entry current) throws Exception {
		return header(body).addCMPCertificate(new JcaX509CertificateHolder(current.certs[0]))
				.build(signer(current.keys[0].getPrivate())).toASN1Structure();
	}

	/** Sends the request and returns the answer's body; a CA's refusal becomes a CMPException. */
	private PKIBody send(PKIMessage req, int method) throws Exception {
		PKIMessage rep;
		try (Socket s = new Socket(System.getProperty("cmp.server.host", uri.getHost()), Integer.getInteger("cmp.server.port", uri.getPort()))) {
			s.getOutputStream().write(req.getEncoded());
			rep = PKIMessage.getInstance(new ASN1InputStream(s.getInputStream()).readObject());
		}
		PKIBody body = rep.getBody();
		if (body.getType() == PKIBody.TYPE_ERROR) {
			ErrorMsgContent e = ErrorMsgContent.getInstance(body.getContent());
			PKIStatusInfo status = e.getPKIStatusInfo();
			throw new CMPException(status.getStatusString().getStringAtUTF8(0).getString(), e.getErrorCode().intValueExact(),
					status.getStatus().intValue(), method, null);
		}
		if (body.getType() != method + 1)
			throw new Exception("unexpected CMP answer, body type " + body.getType());
		return body;
	}
}
