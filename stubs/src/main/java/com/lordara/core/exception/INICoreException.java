// Stand-in for the vendor's INICoreException, which can't be had.
package com.lordara.core.exception;

/**
 * Error of the crypto core.
 */
public class INICoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public INICoreException() {
		super();
	}

	public INICoreException(String message) {
		super(message);
	}
}
