package com.lordara.xsafe.util;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;

/**
 * 인증서 로드 (com.lordara.core.x509.x509CertificateInfo) 와 VID 확인
 */
public class x509CertificateInfo extends com.lordara.core.x509.x509CertificateInfo {

	/** KISA 본인확인 정보 (subjectAltName otherName) */
	private static final ASN1ObjectIdentifier IDENTIFY_DATA = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");

	/**
	 * <b>[함수설명]</b> <br>
	 * 인증서의 VID가 주민등록번호와 난수 R로 만든 VID와 같은지 확인한다. (KISA 본인확인 방식:
	 * VID = h(h(IDN, R)), (IDN, R) = SEQUENCE { PrintableString, BIT STRING } 의 DER)
	 *
	 * @param cert 인증서
	 * @param idn 주민등록번호(사업자등록번호)
	 * @param random 개인키 파일의 난수 R
	 * @return VID가 일치하면 true, 다르거나 VID 또는 R이 없으면 false
	 * @throws Exception 인증서의 VID를 읽을 수 없는 경우
	 */
	public boolean checkVID(X509Certificate cert, String idn, byte[] random) throws Exception {
		byte[] san = cert.getExtensionValue(Extension.subjectAlternativeName.getId());
		// Missing input returns false instead of throwing. The extension value is an OCTET STRING
		// wrapping the DER of GeneralNames, so it is unwrapped first.
		if (idn == null || random == null || san == null)
			return false;
		for (GeneralName name : GeneralNames.getInstance(ASN1OctetString.getInstance(san).getOctets()).getNames()) {
			// Only otherName entries of the identify-data type are tried. The first one that holds
			// a VID decides the result, and any later ones are ignored.
			if (name.getTagNo() != GeneralName.otherName || !IDENTIFY_DATA.equals(OtherName.getInstance(name.getName()).getTypeID()))
				continue;
			ASN1Sequence vid = findVID(OtherName.getInstance(name.getName()).getValue().toASN1Primitive());
			if (vid == null)
				continue;
			// The hash algorithm is taken from the certificate, not fixed. An OID that
			// MessageDigest does not know makes getInstance throw.
			ASN1ObjectIdentifier hashAlg = (ASN1ObjectIdentifier) ASN1Sequence.getInstance(untag(vid.getObjectAt(0))).getObjectAt(0);
			MessageDigest md = MessageDigest.getInstance(hashAlg.getId());
			byte[] hashContent = new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(random) }).getEncoded();
			// virtualID is taken from the last element, so any elements between the algorithm and
			// the hash are skipped.
			byte[] virtualID = ASN1OctetString.getInstance(untag(vid.getObjectAt(vid.size() - 1))).getOctets();
			return Arrays.equals(md.digest(md.digest(hashContent)), virtualID);
		}
		return false;
	}

	/** VID ::= SEQUENCE { hashAlg AlgorithmIdentifier, virtualID OCTET STRING } 를 찾는다 */
	private static ASN1Sequence findVID(ASN1Primitive p) {
		p = untag(p);
		if (!(p instanceof ASN1Sequence))
			return null;
		ASN1Sequence seq = (ASN1Sequence) p;
		if (seq.size() >= 2 && untag(seq.getObjectAt(0)) instanceof ASN1Sequence && ((ASN1Sequence) untag(seq.getObjectAt(0))).getObjectAt(0) instanceof ASN1ObjectIdentifier
				&& untag(seq.getObjectAt(seq.size() - 1)) instanceof ASN1OctetString)
			return seq;
		for (ASN1Encodable e : seq) {
			ASN1Sequence found = findVID(e.toASN1Primitive());
			if (found != null)
				return found;
		}
		return null;
	}

	private static ASN1Primitive untag(ASN1Encodable e) {
		ASN1Primitive p = e.toASN1Primitive();
		// Peels any number of nested tags. For example, [0] [1] SEQUENCE yields the SEQUENCE.
		while (p instanceof ASN1TaggedObject)
			p = ((ASN1TaggedObject) p).getExplicitBaseObject().toASN1Primitive();
		return p;
	}
}
