// Stand-in for the vendor's cryptox SecretKey, which can't be had.
package com.lordara.cryptox;

/**
 * A secret key of the cryptox API: a javax.crypto.SecretKey.
 */
public interface SecretKey extends javax.crypto.SecretKey {
}
