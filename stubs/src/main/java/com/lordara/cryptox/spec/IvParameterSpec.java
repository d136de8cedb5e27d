// SKELETON stand-in
package com.lordara.cryptox.spec;
public class IvParameterSpec implements java.security.spec.AlgorithmParameterSpec {
	public IvParameterSpec(byte[] iv) {}
}
