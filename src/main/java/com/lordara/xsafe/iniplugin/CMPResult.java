package com.lordara.xsafe.iniplugin;

/**
 * Result of a CMP request. It holds the signing certificate and encrypted key, the KM pair, and
 * error details. Nothing here ties success to the other fields.
 */
public class CMPResult {
	private boolean success;
	/**
	 * Byte arrays are stored and returned as given, without copying. They stay null until set.
	 */
	private byte[] userCert;
	private byte[] encPrivateKey;
	/**
	 * The KM pair is kept apart from the signing certificate and key above, and each is set on its
	 * own.
	 */
	private byte[] userKmCert;
	private byte[] kmEncPrivateKey;
	private String errorMsg;
	private int errorCode;
	private int classCode;
	private int methodCode;
	private Exception ex;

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
	 * @return the userCert
	 */
	public byte[] getUserCert() {
		return userCert;
	}
	/**
	 * @param userCert the userCert to set
	 */
	public void setUserCert(byte[] userCert) {
		this.userCert = userCert;
	}
	/**
	 * @return the encPrivateKey
	 */
	public byte[] getEncPrivateKey() {
		return encPrivateKey;
	}
	/**
	 * @param encPrivateKey the encPrivateKey to set
	 */
	public void setEncPrivateKey(byte[] encPrivateKey) {
		this.encPrivateKey = encPrivateKey;
	}
	/**
	 * @return the userKmCert
	 */
	public byte[] getUserKmCert() {
		return userKmCert;
	}
	/**
	 * @param userKmCert the userKmCert to set
	 */
	public void setUserKmCert(byte[] userKmCert) {
		this.userKmCert = userKmCert;
	}
	/**
	 * @return the kmEncPrivateKey
	 */
	public byte[] getKmEncPrivateKey() {
		return kmEncPrivateKey;
	}
	/**
	 * @param kmEncPrivateKey the kmEncPrivateKey to set
	 */
	public void setKmEncPrivateKey(byte[] kmEncPrivateKey) {
		this.kmEncPrivateKey = kmEncPrivateKey;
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
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}
	/**
	 * @param errorCode the errorCode to set
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	/**
	 * @return the classCode
	 */
	public int getClassCode() {
		return classCode;
	}
	/**
	 * @param classCode the classCode to set
	 */
	public void setClassCode(int classCode) {
		this.classCode = classCode;
	}
	/**
	 * @return the methodCode
	 */
	public int getMethodCode() {
		return methodCode;
	}
	/**
	 * @param methodCode the methodCode to set
	 */
	public void setMethodCode(int methodCode) {
		this.methodCode = methodCode;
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
}
