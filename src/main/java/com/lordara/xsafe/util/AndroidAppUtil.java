/*
 * Checks an Android app's signing data: one method verifies a Base64 signature over given bytes
 * against a Base64 X.509 public key through the Lordara provider, and the other hashes each
 * package Signature into a Base64 string. The KeyFactory's key algorithm name is built at runtime
 * by decodeString from a private byte table. Both public methods catch every exception, so a
 * failure shows up as false or a shorter list.
 */
package com.lordara.xsafe.util;

import android.content.pm.Signature;

import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISignature;
import com.lordara.core.util.Base64Util;
import com.lordara.provider.crypto.LordaraProvider;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class AndroidAppUtil {
	/**
	 * Both signature_bytes and public_key come in Base64 and are decoded first; any failure (bad
	 * key bytes, unknown algorithm, provider error) leaves the result false.
	 */
	public static boolean isSignatureVerify(byte[] plain_bytes, byte[] signature_bytes, byte[] public_key, String algorithm)
	{
		boolean verifyFlag = false;
		try {
			INISignature sign = new INISignature();
			KeyFactory keyFactory = KeyFactory.getInstance(decodeString(0, 0, 0), LordaraProvider.NAME);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64Util.decode(public_key));
			PublicKey publicKey = keyFactory.generatePublic(spec);
			verifyFlag = sign.doVerify(publicKey, plain_bytes, algorithm, Base64Util.decode(signature_bytes));
		} catch (Exception e) {
		}
		return verifyFlag;
	}
	
	public static List<String> getMessageDigestList(String algorithm, Signature[] signatures) {
		List<String> digest_list = new ArrayList<String>();
		
		INIMessageDigest digest = null;
		try {
			digest = new INIMessageDigest();
			// A null signatures array throws inside the try, so an empty list comes back; an
			// exception mid-loop keeps the digests already added.
			for(Signature sig : signatures) {
				byte[] digest_bytes = digest.doDigest(sig.toByteArray(), algorithm);
				digest_list.add(new String(BASE64Util.encode(digest_bytes, false, 64)));
			}
		} catch (Exception e) {
		}

		return digest_list;
	}

    private static final byte[] algorithmNameBytes = { 41, -7, -54, -5, -9, 10 };

    // Decodes the obfuscated key algorithm name from algorithmNameBytes
    private static String decodeString(int i, int j, int k) {
        int value = 0;
        value += 82;
        int index = 0;
        byte[] table = algorithmNameBytes;
        int tableIndex = 3;
        byte[] buffer = new byte[3];
        int previous = 0;
        byte delta = 0;
        int emit;
        if (table == null) {
            previous = 2;
            delta = 82;
            emit = 0;
        } else {
            emit = 1;
        }
        // Builds three bytes: the first is 82, and each later one is the previous value minus the
        // next table byte (reading from index 4) minus 8; the table null branch cannot run because
        // the field is a non-null final array.
        while (true) {
            if (emit != 0) {
                buffer[index] = (byte) value;
                if (index == 2) {
                    return new String(buffer, 0);
                }
                previous = value;
                tableIndex++;
                index++;
                delta = table[tableIndex];
                emit = 0;
                continue;
            }
            value = previous - delta - 8;
            emit = 1;
        }
    }
}
