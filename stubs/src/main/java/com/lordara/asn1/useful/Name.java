// SKELETON stand-in
package com.lordara.asn1.useful;
public class Name implements java.security.Principal {
	public Name(String dn) {}
	public String[] get(String t) { throw new UnsupportedOperationException(); }
	public String getName() { throw new UnsupportedOperationException(); }
}
