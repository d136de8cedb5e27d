// SKELETON stand-in
package com.lordara.pkix.cmp.client;
public class CMPException extends Exception {
	public String getGuideMessage() { throw new UnsupportedOperationException(); }
	public int getErrorCode() { throw new UnsupportedOperationException(); }
	public int getClassCode() { throw new UnsupportedOperationException(); }
	public int getMethodCode() { throw new UnsupportedOperationException(); }
}
