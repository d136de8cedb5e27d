/*
 * Holds one client session's identifier, vf value and key material: either a SecretKey with a
 * fixed IV, or a pre-master secret tagged with a version number. It also carries a vf21 flag and
 * key. The fields are read and written through plain accessors. toString builds a labelled dump
 * whose labels come from decodeString over encodedData.
 */
package com.lordara.xsafe.iniplugin;

import com.lordara.pki.util.Hex;

import javax.crypto.SecretKey;

public class Session {

	private String sessionId = "";
	private String vf = "";
	private SecretKey secretKey = null;
	private byte[] preMasterSecret = null;
	private byte[] iv = null;
	
	private int iVer = 0;
	private boolean vf21 = false;
	private byte[] vf21Key = null;

	private byte[] extra = null;

	public Session(String sessionId, String vf, SecretKey secretKey) {
		this.sessionId = sessionId;
		this.vf = vf;
		this.secretKey = secretKey;
		
		// Every session built by this constructor gets the same IV bytes from the table; the other
		// constructors leave iv null until setIV is called.
		this.iv = decodeString(-encodedData[24], encodedData[62], encodedData[13]).getBytes();
	}
	
	/**
	 * Sets no secret key or IV; the key material is kept as the pre-master secret along with its
	 * version.
	 */
	public Session(String sessionId, String vf, byte[] preMasterSecret, int iVer) {
		this.sessionId = sessionId;
		this.vf = vf;
		this.preMasterSecret = preMasterSecret;
		this.iVer = iVer;
	}
		
	public Session() {
	}

	public void setSessionID(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionID() {
		return this.sessionId;
	}

	public void setVf(String vf) {
		this.vf = vf;
	}

	public String getVf() {
		return vf;
	}

	public void setSecretKey(SecretKey secretKey) {
		this.secretKey = secretKey;
	}

	public SecretKey getSecretKey() {
		return secretKey;
	}

	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	public byte[] getIV() {
		return iv;
	}

	public void setPreMasterSecret(byte[] secret) {
		this.preMasterSecret = secret;
	}
	
	public byte[] getPreMasterSecret() {
		return this.preMasterSecret;
	}
	
	public void setIVer(int iVer) {
		this.iVer = iVer;
	}
	
	public int getIVer() {
		return this.iVer;
	}

	public void setVF21Key(byte[] vf21Key) {
		this.vf21Key = vf21Key;
	}
	
	public byte[] getVF21Key() {
		return vf21Key;
	}
	
	public void setVF21(boolean vf21Yn) {
		vf21 = vf21Yn;
	}
	
	public boolean isVF21() {
		return vf21;
	}
	
	@Override
	public String toString() {
		
		// Fields appear only when non-null; the secret key and pre-master secret add just a label,
		// not their bytes, while iv is hex-dumped and iVer is always appended last.
		StringBuffer sb = new StringBuffer();
		
		if(this.sessionId != null){
			// The separator call passes flags & 60 = 80 & 60 = 16 as p1, so its length is 17 - 16
			// = 1 byte.
			sb.append(decodeString(encodedData[22], encodedData[33], encodedData[39])).append(this.sessionId).append(decodeString(flags & 60, encodedData[33], encodedData[33] | 60));
		}
		if(this.vf != null){
			sb.append(decodeString(-encodedData[4], encodedData[1] + 1, encodedData[33])).append(this.vf).append(decodeString(flags & 60, encodedData[33], encodedData[33] | 60));
		}
		if(this.secretKey != null){
			sb.append(decodeString(encodedData[25], 73, 60)).append(decodeString(flags & 60, encodedData[33], encodedData[33] | 60));
		}
		if(this.preMasterSecret != null){
			sb.append(decodeString(encodedData[33], encodedData[33] | 102, flags & 60)).append(decodeString(flags & 60, encodedData[33], encodedData[33] | 60));
		}
		if(this.iv != null){
			sb.append(decodeString(-encodedData[4], (-encodedData[4] | 82), 34)).append(Hex.dumpHex(this.iv)).append(decodeString(flags & 60, encodedData[33], encodedData[33] | 60));
		}
		sb.append(decodeString(encodedData[27] + 1, encodedData[62], encodedData[62] & 242)).append(this.iVer);
		return sb.toString();
	}

	/**
	 * Serves both as the delta table for decodeString and as a source of its arguments, so
	 * changing an entry can shift offsets as well as content.
	 */
	private static final byte[] encodedData = {89, 107, -55, 18, -13, 7, -10, 18, -10, 46, -21, -15, 68, 31, -8, 22, -8, 29, 31, -68, -13, -9, 5, 15, -1, 6, 42, 10, 15, 31, -8, 65, 31, 0, 10, -6, 20, 7, 0, 45, -43, 9, -4, 19, 3, 0, 37, 5, 3, 18, 29, -15, -13, 4, 20, -8, 36, -13, 7, -10, 18, -10, 63, 31, 21, 49, 31};
	private static int flags = 80;

	// 테이블의 차분값을 누적하여 문자열을 복원
	private static String decodeString(int p1, int p2, int p3) {
		// The output has 17 - p1 bytes, starts at p2 + 10 and reads deltas from index 64 - p3;
		// each later byte is the previous one minus the delta plus 5. With p1 = 16 the loop stops
		// after the first byte without reading a delta.
		p2 += 10;
		byte[] tmp = encodedData;
		int len = 17 - p1;
		int tmpIdx = 64 - p3;
		int idx = 0;
		byte result[] = new byte[len];
		len--;
		int prev = 0, delta = 0;

		boolean cflag = true;
		if (tmp == null) {
			prev = tmpIdx;
			delta = len;
			cflag = false;
		}
		for ( ; ; ) {
			if (cflag) {
				result[idx] = (byte) p2;
				if (idx == len) break;
				idx++;
				prev = p2;
				delta = tmp[tmpIdx];
				cflag = false;
				continue;
			}
			tmpIdx++;
			p2 = prev - delta + 5;
			cflag = true;
		}
		// The hibyte constructor sets each char's high byte to 0, so every byte maps to one char
		// from 0 to 255 regardless of charset.
		return new String(result, 0);
	}

}
