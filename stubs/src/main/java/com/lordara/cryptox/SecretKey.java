// SKELETON stand-in
package com.lordara.cryptox;
public interface SecretKey extends javax.crypto.SecretKey {}
