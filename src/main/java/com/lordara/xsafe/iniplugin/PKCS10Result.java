package com.lordara.xsafe.iniplugin;

/**
 * Plain result holder. encPrivateKey can only be set through the constructor, and the getter
 * returns the stored array itself.
 */
public class PKCS10Result {
	private boolean success;
	private String message;
	private String errorMsg;
	private Exception ex;
	private byte[] encPrivateKey;
	
	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}
	/**
	 * @param success the success to set
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * @return the errorMsg
	 */
	public String getErrorMsg() {
		return errorMsg;
	}
	/**
	 * @param errorMsg the errorMsg to set
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	/**
	 * @return the ex
	 */
	public Exception getEx() {
		return ex;
	}
	/**
	 * @param ex the ex to set
	 */
	public void setEx(Exception ex) {
		this.ex = ex;
	}
	
	/**
	 * @return the encPrivateKey
	 */
	public byte[] getEncPrivateKey() {
		return encPrivateKey;
	}

	/**
	 * Default Constructor
	 */
	public PKCS10Result() {
	}
	
	/**
	 * 
	 * @param encPrivateKey the encPrivateKey to set
	 */	
	public PKCS10Result(byte[] encPrivateKey) {
		this.encPrivateKey = encPrivateKey;

	}
}
