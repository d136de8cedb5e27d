// SKELETON stand-in
package com.lordara.core.crypto;
public class INIMessageDigest {
	public byte[] doDigest(byte[] d, String alg) throws Exception { throw new UnsupportedOperationException(); }
}
