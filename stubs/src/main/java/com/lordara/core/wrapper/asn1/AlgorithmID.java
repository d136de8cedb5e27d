// SKELETON stand-in
package com.lordara.core.wrapper.asn1;
public class AlgorithmID {
	public AlgorithmID(String alg) { throw new UnsupportedOperationException(); }
}
