// Stand-in for the vendor's ASN.1 AlgorithmID, which can't be had.
package com.lordara.core.wrapper.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * A signature algorithm, given by its JCA name or its dotted OID.
 */
public class AlgorithmID {

	private final String name;

	public AlgorithmID(String alg) {
		name = alg.matches("[0-9]+(\\.[0-9]+)+") ? new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(alg)) : alg;
	}

	/** @return the JCA name */
	public String getName() {
		return name;
	}
}
