// Stand-in for the vendor's cryptox IvParameterSpec, which can't be had.
package com.lordara.cryptox.spec;

/**
 * An initialisation vector.
 */
public class IvParameterSpec extends javax.crypto.spec.IvParameterSpec {

	public IvParameterSpec(byte[] iv) {
		super(iv);
	}
}
