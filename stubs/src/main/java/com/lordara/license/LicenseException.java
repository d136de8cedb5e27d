// Stand-in for the vendor's licence exception, which can't be had.
package com.lordara.license;

/**
 * A licence that does not verify.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
