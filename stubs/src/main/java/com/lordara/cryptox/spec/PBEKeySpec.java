// Stand-in for the vendor's cryptox PBEKeySpec, which can't be had.
package com.lordara.cryptox.spec;

/**
 * A password-only PBE key spec.
 */
public class PBEKeySpec extends javax.crypto.spec.PBEKeySpec {

	public PBEKeySpec(char[] password) {
		super(password);
	}
}
