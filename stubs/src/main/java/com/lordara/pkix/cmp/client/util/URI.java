// SKELETON stand-in
package com.lordara.pkix.cmp.client.util;
public class URI {
	public URI(String s) throws Exception { throw new UnsupportedOperationException(); }
}
