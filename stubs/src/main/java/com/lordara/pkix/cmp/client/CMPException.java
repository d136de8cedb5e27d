// Stand-in for the vendor's CMPException, which can't be had.
package com.lordara.pkix.cmp.client;

/**
 * A refused or failed CMP exchange: the message to show the user, the CA's error code, the PKIStatus
 * class (2: rejection; -1: the client failed before any answer) and the CMP body type of the request.
 */
public class CMPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final int classCode;
	private final int methodCode;

	public CMPException(String guideMessage, int errorCode, int classCode, int methodCode, Throwable cause) {
		super(guideMessage, cause);
		this.errorCode = errorCode;
		this.classCode = classCode;
		this.methodCode = methodCode;
	}

	public String getGuideMessage() {
		return getMessage();
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getClassCode() {
		return classCode;
	}

	public int getMethodCode() {
		return methodCode;
	}
}
