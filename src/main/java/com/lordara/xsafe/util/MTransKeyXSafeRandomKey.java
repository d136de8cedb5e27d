/*
 * Holds one process-wide random key string for KeyPadCipher's MODE_MTRANSKEY path, and can
 * generate a new key written in hex. The stored key starts empty until the setter runs.
 */
package com.lordara.xsafe.util;

import java.security.SecureRandom;

public class MTransKeyXSafeRandomKey {

    private static String secureRandomKey = "";

    public static void setSecureRandomKey(String key) {
        secureRandomKey = key;
    }

    public static String getSecureRandomKey() {
        return secureRandomKey;
    }

    // hex string of 10 random bytes in the range 0..127
    public static String makeSecureRandomKey(){
    	int cnt = 10;
    	SecureRandom random = new SecureRandom();
		byte rndSeed[] = new byte[cnt];
		for (int i = 0; i < cnt; i++) {
			rndSeed[i] = (byte) random.nextInt(128);
		}
		
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < rndSeed.length; i++) {
			// Adding 256 forces three hex digits and substring(1) keeps the last two, e.g. 5
			// becomes "105" and then "05", so the 10 bytes give 20 characters.
			String val = Integer.toHexString(256+(rndSeed[i] & 255));
			buf.append(val.substring(1));
		}
		return buf.toString();
    }
}
