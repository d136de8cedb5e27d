// Stand-in for the vendor's ASN.1 X.500 Name, which can't be had.
package com.lordara.asn1.useful;

import java.security.Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * A distinguished name parsed from its text (BouncyCastle {@link X500Name}), compared by meaning.
 */
public class Name implements Principal {

	private final String dn;
	private final X500Name name;

	/**
	 * @param dn DN 문자열 (예: "CN=a,OU=b,O=c,C=KR")
	 */
	public Name(String dn) {
		this.dn = dn;
		this.name = new X500Name(BCStyle.INSTANCE, dn);
	}

	/**
	 * @param attributeType 속성 이름 ("CN", "O" ...) 또는 OID
	 * @return 해당 속성의 값들 (없으면 빈 배열)
	 */
	public String[] get(String attributeType) {
		ASN1ObjectIdentifier oid = BCStyle.INSTANCE.attrNameToOID(attributeType);
		RDN[] rdns = name.getRDNs(oid);
		String[] values = new String[rdns.length];
		for (int i = 0; i < rdns.length; i++) {
			values[i] = IETFUtils.valueToString(rdns[i].getFirst().getValue());
		}
		return values;
	}

	public String getName() {
		return dn;
	}

	public String toString() {
		return dn;
	}

	public boolean equals(Object o) {
		return o instanceof Name && name.equals(((Name) o).name);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
