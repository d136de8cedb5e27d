/*
 * Holds one key string in a static field, shared process-wide and replaced by each setKey.
 */
package com.lordara.xsafe.util;

public class EverSafeXSafeKey {

	private static String key = "";
	
	public static void setKey(String argKey) {
		key = argKey;
	}
	
	public static String getKey() {
		return key;
	}
	
}
