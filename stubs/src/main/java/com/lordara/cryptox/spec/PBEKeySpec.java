// SKELETON stand-in
package com.lordara.cryptox.spec;
public class PBEKeySpec implements java.security.spec.KeySpec {
	public PBEKeySpec(char[] p) {}
}
