/*
 * Holds one process-wide public key string, empty until set, which KeyPadCipher reads when
 * building session keys.
 */
package com.lordara.xsafe.util;

public class NFilterXSafePublicKey {
    private static String publicKey = "";

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    public static String getPublicKey() {

        return publicKey;
    }
}
