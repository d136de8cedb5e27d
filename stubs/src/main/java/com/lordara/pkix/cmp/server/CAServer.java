// Stand-in for the Korean CAs' CMP servers (yessign, CrossCert, SignKorea, SignGate, Lordara), which can't be had.
package com.lordara.pkix.cmp.server;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateRequestMessage;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * A small CMP CA (RFC 4210, BouncyCastle) on a loopback port: one DER PKIMessage in and one out per
 * connection. It answers the CA-certificate request (GENM), IR, KRR and KUR, issuing from the stand-in
 * root (res/StandInRootCA.der). IR, KRR and GENM must carry a password-based MAC under the
 * authorization code listed for the reference number (the sender KID) in CAServer.properties, both as
 * their SHA-256 (hex), which also names the subject registered for it; a KUR (or a GENM before it) must be signed with the key of
 * a valid certificate from this CA, and renews that subject. Anything else gets an error message with
 * the PKIFailureInfo bit as error code.
 */
public class CAServer implements Closeable {

	static final int BAD_MESSAGE_CHECK = 1, BAD_REQUEST = 2, BAD_POP = 9, BAD_CERT_TEMPLATE = 19;

	private final SecureRandom random = new SecureRandom();
	private final Properties settings = new Properties();
	private final X509CertificateHolder root;
	private final PrivateKey rootKey;
	private final ServerSocket socket;

	/** Starts serving on 127.0.0.1:port (0: any free port). */
	public CAServer(int port) throws Exception {
		root = new X509CertificateHolder(resource("/res/StandInRootCA.der"));
		rootKey = new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(resource("/res/StandInRootCA.der.key")));
		try (InputStream in = CAServer.class.getResourceAsStream("CAServer.properties")) {
			settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		// Binds only to the loopback address, so unlike the CAs' public servers it can be reached
		// only from this machine.
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "cmp-ca");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() throws IOException {
		socket.close();
	}

	/** java ... CAServer [port]: serves on 127.0.0.1:port (default 8200) until stopped. */
	public static void main(String[] args) throws Exception {
		CAServer ca = new CAServer(args.length > 0 ? Integer.parseInt(args[0]) : 8200);
		System.out.println("CMP CA stand-in on 127.0.0.1:" + ca.getPort());
		Thread.currentThread().join();
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = CAServer.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept()) {
				PKIMessage req = PKIMessage.getInstance(new ASN1InputStream(s.getInputStream()).readObject());
				s.getOutputStream().write(answer(req).getEncoded());
			} catch (Exception e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	private PKIMessage answer(PKIMessage req) throws Exception {
		int type = req.getBody().getType();
		ProtectedPKIMessage p = new ProtectedPKIMessage(new GeneralPKIMessage(req));
		X500Name subject;
		if (p.hasPasswordBasedMacProtection()) {
			ASN1OctetString kid = req.getHeader().getSenderKID();
			String ref = kid == null ? "" : new String(kid.getOctets(), StandardCharsets.UTF_8);
			String key = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(ref.getBytes(StandardCharsets.UTF_8)));
			String auth = settings.getProperty(key);
			if (auth == null || !p.verify(new PKMACBuilder(new JcePKMACValuesCalculator()), auth.toCharArray()))
				return error(req, BAD_MESSAGE_CHECK, "Unknown reference number or wrong authorization code");
			if (type == PKIBody.TYPE_KEY_UPDATE_REQ)
				return error(req, BAD_MESSAGE_CHECK, "A key update must be signed with the current key");
			String dn = settings.getProperty(key + ".dn");
			subject = dn == null ? null : X500Name.getInstance(new X500Principal(dn).getEncoded());
		} else {
			X509CertificateHolder[] certs = p.getCertificates();
			if (certs.length == 0 || !certs[0].isSignatureValid(new JcaContentVerifierProviderBuilder().build(root))
					|| !certs[0].isValidOn(new Date()) || !p.verify(new JcaContentVerifierProviderBuilder().build(certs[0])))
				return error(req, BAD_MESSAGE_CHECK, "Not signed with the current key of a certificate from this CA");
			if (type != PKIBody.TYPE_KEY_UPDATE_REQ && type != PKIBody.TYPE_GEN_MSG)
				return error(req, BAD_REQUEST, "Only a key update may be signed with a certificate");
			subject = certs[0].getSubject();
		}
		CMPCertificate rootCert = new CMPCertificate(root.toASN1Structure());
		// Always answers a general message with the root as caCerts, whatever InfoTypeAndValue the
		// request asked for, whereas RFC 4210 has a genp answer the types that were requested.
		if (type == PKIBody.TYPE_GEN_MSG)
			return reply(req, new PKIBody(PKIBody.TYPE_GEN_REP, new GenRepContent(new InfoTypeAndValue(CMPObjectIdentifiers.id_it_caCerts, new DERSequence(rootCert)))));
		if (type != PKIBody.TYPE_INIT_REQ && type != PKIBody.TYPE_KEY_RECOVERY_REQ && type != PKIBody.TYPE_KEY_UPDATE_REQ)
			return error(req, BAD_REQUEST, "Unsupported request, body type " + type);
		CertReqMsg[] msgs = CertReqMessages.getInstance(req.getBody().getContent()).toCertReqMsgArray();
		CMPCertificate[] issued = new CMPCertificate[msgs.length];
		for (CertReqMsg msg : msgs) {
			CertificateRequestMessage crm = new CertificateRequestMessage(msg);
			CertTemplate t = crm.getCertTemplate();
			if (!crm.isValidSigningKeyPOP(new JcaContentVerifierProviderBuilder().build(t.getPublicKey())))
				return error(req, BAD_POP, "Proof of possession failed");
			X500Name s = type != PKIBody.TYPE_KEY_UPDATE_REQ && t.getSubject() != null ? t.getSubject() : subject;
			if (s == null)
				return error(req, BAD_CERT_TEMPLATE, "No subject registered for this reference number");
			int id = crm.getCertReqId().intValueExact();
			issued[id] = issue(s, t.getPublicKey(), id == 0);
		}
		if (type == PKIBody.TYPE_KEY_RECOVERY_REQ) {
			ASN1EncodableVector rep = new ASN1EncodableVector();
			rep.add(new PKIStatusInfo(PKIStatus.granted));
			rep.add(new DERTaggedObject(true, 0, issued[0]));
			ASN1EncodableVector hist = new ASN1EncodableVector();
			for (int i = 1; i < issued.length; i++)
				hist.add(new CertifiedKeyPair(new CertOrEncCert(issued[i])));
			if (hist.size() > 0)
				rep.add(new DERTaggedObject(true, 2, new DERSequence(hist)));
			return reply(req, new PKIBody(PKIBody.TYPE_KEY_RECOVERY_REP, new DERSequence(rep)));
		}
		CertResponse[] responses = new CertResponse[issued.length];
		for (int i = 0; i < issued.length; i++)
			responses[i] = new CertResponse(new ASN1Integer(i), new PKIStatusInfo(PKIStatus.granted), new CertifiedKeyPair(new CertOrEncCert(issued[i])), null);
		return reply(req, new PKIBody(type + 1, new CertRepMessage(new CMPCertificate[] { rootCert }, responses)));
	}

	/** A certificate from the root: signing (digitalSignature, nonRepudiation) or KM (keyEncipherment). */
	private CMPCertificate issue(X500Name subject, SubjectPublicKeyInfo key, boolean signing) throws Exception {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(root.getSubject(), new BigInteger(63, random).add(BigInteger.ONE),
				new Date(now - 600000L), new Date(now + 365 * 86400000L), subject, key);
		b.addExtension(Extension.keyUsage, true, new KeyUsage(signing ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation : KeyUsage.keyEncipherment));
		return new CMPCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey)).toASN1Structure());
	}

	private PKIMessage error(PKIMessage req, int failureBit, String message) throws Exception {
		PKIStatusInfo status = new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(message));
		return reply(req, new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(status, new ASN1Integer(failureBit), null)));
	}

	/** The answer, signed with the root key, in the request's transaction. */
	private PKIMessage reply(PKIMessage req, PKIBody body) throws Exception {
		PKIHeader h = req.getHeader();
		return new ProtectedPKIMessageBuilder(h.getPvno().intValueExact(), new GeneralName(root.getSubject()), h.getSender())
				.setTransactionID(h.getTransactionID().getOctets()).setRecipNonce(h.getSenderNonce().getOctets()).setBody(body)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey)).toASN1Structure();
	}
}
