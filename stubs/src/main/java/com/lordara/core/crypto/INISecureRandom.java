// SKELETON stand-in
package com.lordara.core.crypto;
public class INISecureRandom {
	public byte[] doSecureRandom(int n) throws Exception { throw new UnsupportedOperationException(); }
}
