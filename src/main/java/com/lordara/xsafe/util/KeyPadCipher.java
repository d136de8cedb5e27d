/*
 * Turns ciphertext from a keypad into characters, with decryptByMode choosing the scheme from a
 * mode code. The MODE_NFILTER path and decryptOptionally build a session key from the string in
 * NFilterXSafePublicKey by hashing it and mixing its bytes with and, or and xor. The
 * MODE_MTRANSKEY path derives its key by PBE from the string held in MTransKeyXSafeRandomKey, and
 * the other branches get their keys from SPinPadUtil, EverSafeXSafeKey or ExtrusXSafeKey.
 * Algorithm names and error texts are built at run time by decodeString from lookupTable, so the
 * table and the arguments passed to decodeString must change together. The static key holders
 * start empty, so they need a value before decryption.
 */
package com.lordara.xsafe.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.util.Base64Util;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simple utility for decrypting the string that the keypad product
 * returns.
 */
public class KeyPadCipher {

    /**
     * Mode codes checked by decryptByMode; MODE_NONE and any code without its own branch,
     * including 100 to 102, fall through and come back as the input's characters unchanged.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_NFILTER = 1;
    public static final int MODE_SPINPAD = 2;
    public static final int MODE_MTRANSKEY = 3;
    public static final int MODE_EVERSAFE = 4;
    public static final int MODE_EXTRUS = 5;

    public static final int MODE_FINGERPRINT = 100;
    public static final int MODE_CARD_NFC = 101;
    public static final int MODE_SMARTSIGN = 102;
    
    /**
     * PBE settings for decryptMTransKey: 1024 rounds and a 128-bit derived key; saltBytes goes in
     * as the salt and cipherKeyBytes as the second argument of Symmetric_decrypt.
     */
    private static int iterationCount = 1024;
    // salt
    private static byte[] saltBytes = new byte[20];
    private static int keyLength = 128;
    // key
    private static byte[] cipherKeyBytes = new byte[16];
    /**
     * Combined with constants to form decodeString arguments, e.g. 0xCF & 3 = 3 and 0xCF + 5 =
     * 212, so changing it shifts every such argument.
     */
    private static int mask = 0xCF;
    /**
     * Read by decodeString, where each entry minus 910 is the step from one character code to the
     * next; entries 0, 1 and 3 are also passed directly as decodeString arguments.
     */
    private static final short[] lookupTable = { 77, 2, -101, 98, 912, 907, 917, 897, 905, 911, 923, -17256, 18994, -12372, -364,
            15466, -14970, 16790, -14028, 125, -3167, 938, 20696, 915, 899, 905, 875, 956, 902, 945, 913, 918, 895, 923,
            828, -16730, 4070, 498, 15802, -16285, 7377, 938, 11610, -14766, 5074, 896, 910, 909, 889, 930, 909, 911,
            890, 941, 943, 879, 927, 913, 910, 915, 915, 903, 896, 910, 909, 906, 909, 908, 916, 956, 865, 954, 864,
            909, 954, 911, 866, 954, 864, 905, 915, 908, 909, 959, 864, 913, 904, 960, 858, 919, 908, 953, 862, 911,
            957, 867, 909, 910, 911, 896, 919, 903, 912, 890, 947, 928, 921, 898, 878, 947, 898, 912, 894, 899, 903,
            894, 914, 924, 914, 924, 859, -14150, -5342, 4186, 4986, 314, 15466, -12372, -364, 15466, -14970, 16790,
            -14028, 125, -3167, 938, 20696, 907, 910, 910, 907, 910, 917, -2383, -785, 20370, -10602, -3318, 1974,
            -3682, 20178, -13581, -4399, 938, 20696, 906, 910, 910, 906, 910, 911, 901, 895, 896, 910, 909, 889, 930,
            909, 911, 890, 943, 905, 902, 926, 880, 937, 927, 913, 910, 915, 915, 903, 906, 910, 916, 941, 928, 896,
            863, 908, 890, -18302, 7630, -5789, 5173, 15838, -14766, 5074, 1470, -3018, 67, -3167, 938, 20696, -2383,
            -785, 20370, -11246, 13066, -13581, -4399, 938, 20696, 936, 930, -20697, 7920, 15418, -12170, -6986, 11186,
            11610, -18554, 5438, 123, -3167, 938, 20696, 904, 948, 917, 901, 910, 875, -6769, 20101, -14150, -5342,
            4186, 4986, 314, 15466, -12372, -364, 15466, -14970, 16790, -14028, 125, -3167, 938, 20696 };
    
    /**
     * The SPinPad key is fetched on every call and goes through the base64 path in decryptWithKey,
     * while MODE_NFILTER uses hex input.
     */
    static char[] decryptByMode(String value, int mode) throws INIXSAFEException {
        if (mode == MODE_SPINPAD) {
            String key = SPinPadUtil.getKey();
            return decryptWithKey(key, value);
        } else if (mode == MODE_NFILTER) {
            return decryptNFilter(value);
        } else if (mode == MODE_MTRANSKEY) {
            return decryptMTransKey(value);
        } else if (mode == MODE_EVERSAFE) {
            return decryptEverSafe(value);
        } else if (mode == MODE_EXTRUS) {
            return ExtrusXSafeKey.getDecryptedForExtrus(value);
        } else {
            return value.toCharArray();
        }
    }
    
    /**
     * Decrypt data encrypted by the NFilter keypad product.
     * 
     * @param value data to decrypt.
     * @return decrypted characters
     * @throws INIXSAFEException
     */
     
    private static char[] decryptNFilter(String value) throws INIXSAFEException {

        // Any failure, including an empty or short public key or bad hex, is turned into the one
        // fixed error from wrapException.
        try {
            // use the build key raw byte array as string value in cipher init method
            String sessionKey = buildSessionKey();

            // decrypt
            INICipher cipher = new INICipher();

            // decode encrypted text
            byte[] bytePlainText = cipher.Symmetric_decrypt(sessionKey.getBytes(), sessionKey.getBytes(), decodeString(119, lookupTable[1], lookupTable[1] | 0xffffd2e5), hexToBytes(value));

            // Each byte is cast to a char with sign extension, so bytes 0x80 to 0xFF become chars
            // 0xFF80 to 0xFFFF; only ASCII bytes map one to one.
            char[] result = new char[bytePlainText.length];
            for (int i = 0; i < bytePlainText.length; i++) {
                result[i] = (char) bytePlainText[i];

                // reset the byte array
                bytePlainText[i] = 0;
            }

            return result;

        } catch (Exception e) {
            throw wrapException(e);
        }
    }
    
    private static char[] decryptMTransKey(String value) throws INIXSAFEException {

        try {
            // The stored random key serves as the PBE password; it is an empty string until
            // setSecureRandomKey is called.
            String seckey = MTransKeyXSafeRandomKey.getSecureRandomKey();
            byte[] keyBytes = seckey.getBytes();

            char[] keyChars = new String(keyBytes).toCharArray();

            // The first factory stretches the password with saltBytes over iterationCount rounds
            // into keyLength bits, so 128 bits gives a 16-byte dKey.
            SecretKeyFactory fact = SecretKeyFactory.getInstance(decodeString(mask & 0x3b8, 17, -11560));
            PBEKeySpec keySpec = new PBEKeySpec(keyChars, saltBytes, iterationCount, keyLength);
            SecretKey key = fact.generateSecret(keySpec);

            byte[] dKey = key.getEncoded();
            // The derived bytes are wrapped again as a key of a second algorithm, so INICipher
            // gets a SecretKey object and not raw bytes.
            SecretKeyFactory fact2 = SecretKeyFactory.getInstance(decodeString(173, mask & 3, -11563));
            SecretKey k2 = fact2.generateSecret(new SecretKeySpec(dKey, decodeString(173, mask & 3, -11563)));
            
            INICipher cipher = new INICipher();
            byte[] bytePlainText = cipher.Symmetric_decrypt(k2, cipherKeyBytes, decodeString(190, 17, -11563), hexToBytes(value));

            // clen counts nonzero bytes and the copy below takes that many from the start, so this
            // only matches the text when zero bytes appear solely as trailing padding, e.g. three
            // letters followed by 13 zeros gives clen 3.
            int clen = 0;
            for (int i=0 ; i < bytePlainText.length ; i++ ) {
                if (bytePlainText[i] != 0x00) { clen++; }
            }
            char[] result = new char[clen];
            for (int i=0 ; i < clen ; i++ ) {
                result[i] = (char) bytePlainText[i];
                bytePlainText[i] = 0;
            }
            
            return result;

        } catch (Exception e) {
            throw wrapException(e);
        }
    }
    
    private static char[] decryptEverSafe(String value) throws INIXSAFEException {

        try {
            INICipher cipher = new INICipher();
            // Both the key and the ciphertext are base64; the key bytes are passed as both the
            // first and the second argument of Symmetric_decrypt.
            byte[] keyBytes = Base64Util.decode(EverSafeXSafeKey.getKey().getBytes());
            byte[] encryptedBytes = Base64Util.decode(value.getBytes());
            
            // skip the 4 byte header
            byte[] newPlainText = new byte[encryptedBytes.length-4];
            // Fewer than 4 decoded bytes give a negative array size, and the catch below wraps
            // that like any other failure.
            System.arraycopy(encryptedBytes, 4, newPlainText, 0, newPlainText.length);
            byte[] bytePlainText = cipher.Symmetric_decrypt(keyBytes, keyBytes, decodeString(mask & 0x178, 20, -11563), newPlainText); 
            
            // plain text length is stored in bytes 4 and 5
            int clen = 0;
            // A big-endian 16-bit length, e.g. bytes 0x01 0x02 give 258; the characters start at
            // offset 6, so the plaintext must hold at least clen + 6 bytes or the index error is
            // wrapped.
            clen = (bytePlainText[4] & 255) << 8 | bytePlainText[5] & 255;
            
            
            char[] result = new char[clen];
            for (int i=0 ; i < clen ; i++ ) {
                result[i] = (char) bytePlainText[i+6];
                bytePlainText[i+6] = 0;
            }
            
            return result;

        } catch (Exception e) {
            throw wrapException(e);
        }
    }
    
    static private char[] decryptWithKey(String key, String encryptedData)
    	throws INIXSAFEException {
    
    	// base64 to bytes
        byte[] encryptedBytes = null;
        // A base64 failure is logged and rethrown with its own fixed code and message, before the
        // key is checked.
        try {
        	encryptedBytes = Base64Util.decode(encryptedData.getBytes());
        } catch (IOException e) {
        	IniSafeLog.error(e.getMessage());
        	throw new INIXSAFEException(decodeString(49, 19, -11546), decodeString(52, mask & 3, -11532));
        }
        // A null or empty key is rejected before any cipher work.
        if (key != null && !"".equals(key)) {
        
        	// Each cipher exception type maps to its own decoded code and message pair; BadPadding
        	// and IllegalState share a pair, and any other exception keeps its own message.
        	try {
				// decrypt
				INICipher cipher = new INICipher();				
				// decode encrypted text
				byte[] bytePlainText = cipher.Symmetric_decrypt(key.getBytes(),
						key.getBytes(), decodeString(119, lookupTable[1], lookupTable[1] | 0xffffd2e5),
						encryptedBytes);
			
				char[] result = new char[bytePlainText.length];
				for (int i = 0; i < bytePlainText.length; i++) {
					result[i] = (char) bytePlainText[i];
					// reset the byte array
					bytePlainText[i] = 0;
				}
				return result;
			} catch (NoSuchAlgorithmException e) {
				throw new INIXSAFEException(decodeString(117, 19, -11545), decodeString(lookupTable[0], mask & 3, -11532));
			} catch (NoSuchPaddingException e) {
				throw new INIXSAFEException(decodeString(0, 18, 0),
									decodeString(lookupTable[0], mask & 3, -11532));
			} catch (NoSuchProviderException e) {
				throw new INIXSAFEException(decodeString(231, 19, -11592));
			} catch (InvalidKeyException e) {
				throw new INIXSAFEException(decodeString(30, mask & 0x39, 2960), decodeString(80, mask & 3, -11532));
			} catch (BadPaddingException e) {
				throw new INIXSAFEException(decodeString(92, 12, 2960), decodeString(80, mask & 3, -11532));
			} catch (IllegalStateException e) {
				throw new INIXSAFEException(decodeString(92, 12, 2960), decodeString(80, mask & 3, -11532));
			} catch (Exception e) {
				// offset is 0xCF & 0x3bb = 139 and lastIndex is 139 & 7 = 3, so decodeString gets
				// seed 3 | 0xffffd2f4, which is -11529.
				int offset = mask & 0x3bb;
				int lastIndex = offset & 7;
				throw new INIXSAFEException(e.getMessage(), decodeString(offset, lastIndex, lastIndex | 0xffffd2f4));
			}
        } else {
        	throw new INIXSAFEException(decodeString(21, 21, -11555), decodeString(lookupTable[3], mask & 3, -11531));
        }
    }

    
    /**
     * xor two strings.
     *
     * @param value value to use in xor.
     * @param value2 value to use in xor.
     * @return xor result as bytes.
     */
    private static byte[] xorStrings(String value, String value2) {

        // Uses the platform's default charset; the result has the length of the shorter input,
        // e.g. inputs of 40 and 64 bytes give 40 bytes.
        byte[] d  = value.getBytes();
        byte[] d2 = value2.getBytes();

        int size = (d.length > d2.length) ? d2.length : d.length;
        byte[] ret = new byte[size];

        for (int i=0; i < d.length && i < d2.length; i++) {
            ret[i] = (byte)(d[i] ^ d2[i]);
            String leftHex = decodeString(mask + 5, 0, -11528) + Integer.toHexString(0xFF & d[i]);
            String rightHex = decodeString(mask + 5, 0, -11528) + Integer.toHexString(0xFF & d2[i]);
            String resultHex = decodeString(mask + 5, 0, -11528) + Integer.toHexString(0xFF & ret[i]);
        }
        return ret;
    }

    /**
     * And bytes in the two byte arrays.
     *
     * @param left byte array to compare.
     * @param right byte array to compare.
     * @return resulting bytes.
     */
    private static byte[] andBytes(byte[] left, byte[] right) {

        // The result has the longer length, and positions past the shorter input stay zero, e.g.
        // lengths 8 and 10 give 10 bytes whose last 2 are zero.
        int size = (left.length < right.length ? right.length : left.length);
        byte[] ret = new byte[size];

        for (int i=0; i < left.length && i < right.length; i++) {
            ret[i] = (byte)(left[i] & right[i]);
        }
        return ret;
    }

    /**
     * Or bytes in the two byte arrays.
     *
     * @param left byte array to compare.
     * @param right byte array to compare.
     * @return resulting bytes.
     */
    private static byte[] orBytes(byte[] left, byte[] right) {

        // Sized like andBytes, so the tail past the shorter input is zero and is not copied from
        // the longer array.
        int size = (left.length < right.length ? right.length : left.length);
        byte[] ret = new byte[size];

        for (int i=0; i < left.length && i < right.length; i++) {
            ret[i] = (byte)(left[i] | right[i]);
        }
        return ret;
    }

    /**
     * Return hexString of the digest of <tt>hexArgument</tt>
     *
     * @param hexArgument raw bytes to convert.
     * @return hex string of input data.
     * @throws Exception
     */
    private static String hexDigest(byte[] hexArgument) throws Exception {

        try {
        	int mask2 = mask & 0x17a;
            // The digest name comes from decodeString with mask & 0x17a, which is 0x4A or 74.
            MessageDigest md = MessageDigest.getInstance(decodeString(mask2, lookupTable[1], lookupTable[1] | 0xffffd2d9));
            md.update(hexArgument);
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for(int i=0; i < digest.length; i++) {
                // Adding 0x100 and dropping the first digit keeps two hex digits per byte, e.g.
                // 0x0A becomes "10a" and then "0a".
                hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw e;
        }
    }

    /**
     * Return hexString of the digest of <tt>hexArgument</tt>
     *
     * @param hexArgument string of raw bytes to convert.
     * @return hex string of input data.
     * @throws Exception
     */
    private static String hexDigestOfString(String hexArgument) throws Exception {

        try {
        	int mask2 = mask & 0x17a;
            MessageDigest md = MessageDigest.getInstance(decodeString(mask2, lookupTable[1], lookupTable[1] | 0xffffd2d9));
            // Works like hexDigest, but hashes the string's bytes in the default charset.
            md.update(hexArgument.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for(int i=0; i < digest.length; i++) {
                hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw e;
        }
    }


    /**
     * Build the key material from <tt>publicKey</tt>.
     *
     * @param publicKey key to be used.
     * @return built key material byte array.
     * @throws Exception
     */
    private static byte[] buildKeyMaterial(String publicKey) throws Exception {

        byte[] b1 = null;
        byte[] b2 = null;
        byte[] b3 = null;
        byte[] b4 = null;

        String tmp = publicKey;

        // fill in key material
        String[] keys = new String[9];
        // Cuts the first 72 characters into nine 8-character pieces; a key shorter than 72
        // characters throws StringIndexOutOfBoundsException.
        for (int i = 0; i < keys.length; i++) {
            keys[i] = tmp.substring(0, 8);
            tmp = tmp.substring(8);
        }

        // Pieces 0 and 1 are ANDed into b1 and pieces 2 and 3 into b2, while pieces 4 and 5 are
        // ORed into b3 and pieces 6 and 7 into b4.
        for (int i = 0; i < keys.length; i++) {
            switch(i) {
                case 0:
                    b1 = andBytes(keys[i].getBytes(), keys[i+1].getBytes());
                    break;
                case 2:
                    b2 = andBytes(keys[i].getBytes(), keys[i+1].getBytes());
                    break;
                case 4:
                    b3 = orBytes(keys[i].getBytes(), keys[i+1].getBytes());
                    break;
                case 6:
                    b4 = orBytes(keys[i].getBytes(), keys[i+1].getBytes());
                    break;
                default:
                    break;
            }
        }

        // The result is (b1 & b2) xor (b3 | b4), which is then hashed and written as hex, and its
        // characters become the returned bytes.
        b1 = andBytes(b1, b2);
        b2 = orBytes(b3, b4);

        String xor1 = new String(b1);
        String xor2 = new String(b2);

        return hexDigest(xorStrings(xor1, xor2)).getBytes();
    }

    /**
     * Xors the public key with the hex digest of itself, so the length is the shorter of the two.
     */
    private static byte[] digestXorBytes(String publicKey) throws Exception {

        // digest public key
        String digest = hexDigestOfString(publicKey);

        // xor that digest with public key
        return xorStrings(digest, publicKey);
    }

    /**
     * The key is the hex digest of transformName xor (digestXorBytes xor buildKeyMaterial), and
     * each xor is cut to its shorter operand; callers use the bytes of the hex string as the key.
     */
    private static String buildSessionKey() throws Exception {

        // digest the public key and xor hexdigest result and publickey
        String publicKey = NFilterXSafePublicKey.getPublicKey();

        String hexDigest = new String(digestXorBytes(publicKey));
        String keyMaterial = new String(buildKeyMaterial(publicKey));

        // The transform name is also mixed into the key, so changing it changes every derived
        // session key.
        String transform = getTransformName();
        byte[] b1 = transform.getBytes();
        byte[] b2 = xorStrings(hexDigest, keyMaterial);

        // xor
        byte[] xored = xorStrings(new String(b1), new String(b2));

        // digest
        return hexDigest(xored);
    }

    /**
     * The cipher transform name, built by decodeString and also used as mixing input in
     * buildSessionKey.
     */
    private static String getTransformName() {
        return decodeString(170, 31, mask | 0xffffd220);
    }
    
    /**
     * convert hex string of stream to byte array.
     * @param hexString hex representation.
     * @return trans formed byte arrays.
     */
    private static byte[] hexToBytes(String hexString) {
        // Null or empty input returns null and an odd last digit is ignored, e.g. "abc" gives the
        // single byte 0xAB; characters that are not hex throw NumberFormatException.
        if (hexString == null || hexString.length() == 0) return null;

        byte[] byteData = new byte[hexString.length() / 2];
        for (int i=0; i<byteData.length; i++) {
            byteData[i] = (byte)Integer.parseInt(hexString.substring(i*2, i*2+2), 16);
        }
        return byteData;
    }

    /**
     * wrap exception thrown by an inner method and return an INIXSAFEException.
     * @param e exception to wrap.
     * @return wrapped exception.
     */
    private static INIXSAFEException wrapException(Exception e) {
        // Keeps the cause but sets one fixed code and message, so callers see the same error
        // whatever failed.
        INIXSAFEException inie = new INIXSAFEException(e);

        inie.setErrorCode(decodeString(95, 3, -11531));
        inie.setErrorMessage(decodeString(mask + 5, 22, -11558));
        return inie;
    }

    /**
     * decrypt raw stream with the session key built from the public key.
     * 
     * @param value encrypted stream to decrypt.
     * @param encrypted specifies whether the stream is encrypted or not.
     * @return String result.
     * @throws INIXSAFEException
     */
    static String decryptOptionally(String value, boolean encrypted) throws INIXSAFEException {
        // If encrypted is false the value comes back untouched; otherwise it is hex-decoded and
        // decrypted with the standard JCE Cipher, not INICipher, and the result is read in the
        // default charset.
        if (encrypted) {
            try {
                // initialize
                SecretKey skey = new SecretKeySpec(buildSessionKey().getBytes(), decodeString(119, lookupTable[1], lookupTable[1] | 0xffffd2e5));

                // decrypt
                Cipher cipher = Cipher.getInstance(decodeString(119, lookupTable[1], lookupTable[1] | 0xffffd2e5));
                cipher.init(Cipher.DECRYPT_MODE, skey);
                byte[] textBytes = hexToBytes(value);
                textBytes = cipher.doFinal(textBytes);

                return new String(textBytes);

            } catch (Exception e) {
                throw wrapException(e);
            }
        }
        return value;
    }    

    // rebuilds an obfuscated string from the deltas stored in lookupTable
    private static String decodeString(int offset, int lastIndex, int seed) {
        // Builds lastIndex + 1 characters: the first code is -11480 - seed, and each later one
        // adds lookupTable[index] - 910, starting at index 235 - offset. A lastIndex of 0 reads no
        // table entry, and offset and lastIndex together must keep the reads inside lookupTable.
        char[] carray = new char[lastIndex + 1];
        int code = -11480 - seed;
        int index = 235 - offset;
        for (int i = 0; ; i++) {
            carray[i] = (char) code;
            if (i == lastIndex) {
                return new String(carray);
            }
            code = code + lookupTable[index] - 910;
            index++;
        }
    }
}
