// Stand-in for the vendor's licence verification, which can't be had. It refuses every licence.
package com.lordara.license;

import java.io.InputStream;

/**
 * Hands out licence verifiers. The vendor's verification can't be had here, so every verifier
 * refuses: no licence stream, file, product or date makes it pass.
 */
public class LicenseManager {

	/**
	 * Verifies one licence for one product.
	 */
	public interface Verifier {
		void doVerify() throws LicenseException;
	}

	public static Verifier getVerifier(InputStream in, String product) {
		return refusing(product);
	}

	public static Verifier getVerifier(String licFilePath, String product) {
		return refusing(product);
	}

	private static Verifier refusing(final String product) {
		return new Verifier() {
			public void doVerify() throws LicenseException {
				throw new LicenseException("licence verification is not available: " + product + " is not licensed");
			}
		};
	}
}
