/*
 * Turns the public key string into a symmetric key and decrypts hex-encoded values with it.
 * createSessionKey XORs the key's hex digest with the key text, and separately folds the key's
 * 8-character slices with AND, OR and XOR before hashing. It XORs both results with a decoded
 * constant and hashes once more; that hex digest's bytes become the cipher key. decryptPair,
 * decryptValue and decryptValueChecked rebuild the key on each call and decrypt through
 * decryptWithKey, but they report failures differently. Cipher names, the constant and the error
 * texts come from decodeString and the shared encodedTable.
 */
package com.lordara.xsafe.iniplugin;

import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.cert.INIXSAFEProtocolException;
import com.lordara.xsafe.util.NFilterXSafePublicKey;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class NFilterXSafeUtil
{
    /**
     * Nothing here assigns to seed, so seed & 95 and seed & 123 always give the same arguments to
     * decodeString.
     */
    private static int seed = 190;
    /**
     * decodeString subtracts each entry it reads from the previous character, so editing one entry
     * shifts every later character decoded through that position.
     */
    private static final short[] encodedTable = new short[]{
        17, 50, 40, -61, -1378, -1388, -1379, -1363, -1369, -1339, -1420, -1366, -1409, -1377,
        -1382, -1359, -1387, -1292, 16266, -4534, -962, -16266, 15821, -7841, -1402, -12074,
        14302, -5538, -1371, -1374, -1381, -1370, -1373, -1372, -1380, -1420, -1329, -1418, -1328,
        -1373, -1418, -1375, -1330, -1418, -1328, -1369, -1379, -1372, -1373, -1423, -1328, -1377,
        -1368, -1424, -1322, -1383, -1372, -1417, -1326, -1375, -1421, -1331, -1365, -1359
    };

    /**
     * XORs the default-charset bytes of the two strings and keeps only as many bytes as the
     * shorter string has; for example, 4 bytes against 6 gives 4.
     */
    private static byte[] xorStrings(String first, String second)
    {
        byte[] firstBytes = first.getBytes();
        byte[] secondBytes = second.getBytes();
        int length = firstBytes.length;
        if(length > secondBytes.length) {
            length = secondBytes.length;
        }

        byte[] result = new byte[length];
        int index = 0;
        while(true) {
            if(index < firstBytes.length && index < secondBytes.length) {
                result[index] = ((byte)(firstBytes[index] ^ secondBytes[index]));
                int value = firstBytes[index] & 0xFF;
                new StringBuilder().append(NFilterXSafeUtil.decodeString(seed & 95, 0, 0)).append(Integer.toHexString(value));
                value = secondBytes[index] & 0xFF;
                new StringBuilder().append(NFilterXSafeUtil.decodeString(seed & 95, 0, 0)).append(Integer.toHexString(value));
                value = result[index] & 0xFF;
                new StringBuilder().append(NFilterXSafeUtil.decodeString(seed & 95, 0, 0)).append(Integer.toHexString(value));
                ++index;
                continue;
            }

            return result;
        }
    }

    /**
     * index is first reused to hold the longer length, so the result is sized to the longer input.
     * It is then reset to 0 to walk the overlap; bytes past the shorter input stay 0.
     */
    private static byte[] andBytes(byte[] first, byte[] second) {
        int index = first.length;
        if(index < second.length) {
            index = second.length;
        }

        byte[] result = new byte[index];
        index = 0;
        while(index < first.length) {
            if(index >= second.length) {
                break;
            }

            result[index] = ((byte)(first[index] & second[index]));
            ++index;
        }

        return result;
    }

    /**
     * OR counterpart of andBytes: the result is sized to the longer input, and the positions after
     * the shorter input stay 0.
     */
    private static byte[] orBytes(byte[] first, byte[] second) {
        int length = first.length;
        if(length < second.length) {
            length = second.length;
        }

        byte[] result = new byte[length];
        int index = 0;
        while(true) {
            if(index >= first.length) {
                break;
            }

            if(index >= second.length) {
                break;
            }

            result[index] = ((byte)(first[index] | second[index]));
            ++index;
        }

        return result;
    }

    /**
     * Hashes the bytes with the decoded algorithm name and returns the digest as lowercase hex,
     * two digits per byte.
     */
    private static String hashToHex(byte[] data) throws Exception {
        try {
            MessageDigest digest = MessageDigest.getInstance(NFilterXSafeUtil.decodeString(1, seed & 123, (seed & 123) & 7));
            digest.update(data);
            byte[] hash = digest.digest();
            StringBuffer buffer = new StringBuffer();
            int index = 0;
            while(true) {
                if(index >= hash.length) {
                    break;
                }

                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
                // 0x05 gives "105" and then "05", keeping the zero.
                buffer.append(Integer.toString((hash[index] & 0xFF) + 0x100, 16).substring(1));
                ++index;
            }

            return buffer.toString();
        }
        catch(NoSuchAlgorithmException e) {
            throw e;
        }
    }

    /**
     * Same digest and formatting as hashToHex, applied to the default-charset bytes of the string.
     */
    private static String hashStringToHex(String text)
        throws Exception
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance(decodeString(1, seed & 123, seed & 123 & 7));
            digest.update(text.getBytes());
            byte[] hash = digest.digest();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                buffer.append(Integer.toString((hash[i] & 0xFF) + 256, 16).substring(1));
            }
            return buffer.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw e;
        }
    }

    // Splits the key into nine 8-character parts and combines pairs of them bitwise before hashing.
    private static byte[] deriveKeyBytes(String publicKey)
            throws Exception
    {
        // Needs a key of at least 72 characters, or substring throws
        // StringIndexOutOfBoundsException; any text after the first 72 characters has no effect.
        String[] parts = new String[9];
        String remaining = publicKey;
        for (int i = 0; i < parts.length; i++)
        {
            parts[i] = remaining.substring(0, 8);
            remaining = remaining.substring(8);
        }
        byte[] firstAnd = null;
        byte[] secondAnd = null;
        byte[] firstOr = null;
        byte[] secondOr = null;
        // Only slots 0, 2, 4 and 6 are handled, each paired with the next slot; slot 8 is never
        // combined.
        for (int i = 0; i < parts.length; i++) {
            switch (i)
            {
                case 0:
                    firstAnd = andBytes(parts[i].getBytes(), parts[(i + 1)].getBytes());
                    break;
                case 2:
                    secondAnd = andBytes(parts[i].getBytes(), parts[(i + 1)].getBytes());
                    break;
                case 4:
                    firstOr = orBytes(parts[i].getBytes(), parts[(i + 1)].getBytes());
                    break;
                case 6:
                    secondOr = orBytes(parts[i].getBytes(), parts[(i + 1)].getBytes());
                    break;
                default:
                    break;
            }
        }
        // AND of the two AND pairs, OR of the two OR pairs, then their XOR; the hex digest of that
        // XOR is returned as its default-charset bytes.
        byte[] andResult = andBytes(firstAnd, secondAnd);
        byte[] orResult = orBytes(firstOr, secondOr);
        byte[] combined = xorStrings(new String(andResult), new String(orResult));
        String hash = hashToHex(combined);

        return hash.getBytes();
    }

    /**
     * The hex digest of the text, XORed with the text and cut to the shorter length.
     */
    private static byte[] hashXorBytes(String text)
            throws Exception
    {
        return xorStrings(hashStringToHex(text), text);
    }


    /**
     * The key is derived again on every call from whatever getPublicKey returns at that moment;
     * both intermediate byte arrays are turned back into strings before each XOR.
     */
    private static String createSessionKey()
            throws Exception
    {
        String publicKey = NFilterXSafePublicKey.getPublicKey();
        String hashed = new String(hashXorBytes(publicKey));
        String derived = new String(deriveKeyBytes(publicKey));
        byte[] constantBytes = decodeString(21, 27, 31).getBytes();
        byte[] mixed = xorStrings(hashed, derived);
        byte[] keyMaterial = xorStrings(new String(constantBytes), new String(mixed));
        return hashToHex(keyMaterial);
    }

    /**
     * Reads two hex digits per byte, so "ff01" gives {-1, 1}. Null or empty input returns null, a
     * final odd digit is skipped, and a pair that is not hex throws NumberFormatException.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = null;
        if(hex != null) {
            if(hex.length() != 0) {
                bytes = new byte[hex.length() / 2];
                int index = 0;
                while(index < bytes.length) {
                    bytes[index] = ((byte)Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16));
                    ++index;
                }
            }
        }

        return bytes;
    }

    /**
     * Wraps the cause and sets an error code and message decoded from the table.
     */
    private static INIXSAFEException wrapException(Exception cause) {
        INIXSAFEException exception = new INIXSAFEException(cause);
        exception.setErrorCode(decodeString(27, 24, 3));
        String errorMessage = decodeString(0, 2, 22);
        exception.setErrorMessage(errorMessage);
        return exception;
    }

    /**
     * Plain values pass through untouched. On any decryption failure the original exception is
     * dropped and an INIXSAFEProtocolException with code 6000 and a decoded message is thrown
     * instead.
     */
    static String decryptValue(String value, boolean encrypted) throws INIXSAFEProtocolException {
        String rtn;
        rtn = value;
        if(!encrypted) {
            return rtn;
        }
        try {
            String key = NFilterXSafeUtil.createSessionKey();
            rtn = NFilterXSafeUtil.decryptWithKey(key, value);
            return rtn;
        }
        catch(Exception ignored) {}
        INIXSAFEProtocolException e = new INIXSAFEProtocolException();
        int errorCode = 6000;
        e.setErrorCode(errorCode);
        String errorMessage = decodeString(0, 2, 22);
        e.setErrorMessage(errorMessage);
        throw e;
    }

    /**
     * Uses one derived key for both values when encrypted is true; a null second value is kept as
     * null, and any failure is wrapped by wrapException.
     */
    static String[] decryptPair(String first, String second, boolean encrypted)
            throws INIXSAFEException
    {
        String[] result = new String[]{first, second};
        if (encrypted)
        {
            try
            {
                String key = createSessionKey();

                result[0] = decryptWithKey(key, first);
                if (second != null) {
                    result[1] = decryptWithKey(key, second);
                }
            }
            catch (Exception e)
            {
                throw wrapException(e);
            }
        }
        return result;
    }

    /**
     * Same decryption as decryptValue, but a failure is raised as an INIXSAFEException that keeps
     * the original cause.
     */
    static String decryptValueChecked(String value, boolean encrypted)
            throws INIXSAFEException
    {
        if (encrypted) {
            try
            {
                String key = createSessionKey();
                value = decryptWithKey(key, value);
            }
            catch (Exception e)
            {
                throw wrapException(e);
            }
        }
        return value;
    }

    /**
     * The key string's default-charset bytes form the key, and one decoded name serves as both the
     * key algorithm and the cipher transformation; the decrypted bytes are decoded with the
     * default charset.
     */
    private static String decryptWithKey(String key, String hexData)
            throws Exception
    {
        byte[] bytes = key.getBytes();
        SecretKeySpec spec = new SecretKeySpec(bytes, decodeString(13, 0, 2));
        Cipher cipher = Cipher.getInstance(decodeString(13, 0, 2));
        cipher.init(Cipher.DECRYPT_MODE, spec);

        bytes = cipher.doFinal(hexToBytes(hexData));
        return new String(bytes);
    }

    // Decodes an obfuscated string: each character follows from the previous one minus a table entry.
    private static String decodeString(int start, int offset, int length) {
        // The first character is 78 - start. Each next character is the previous one minus
        // encodedTable[offset + 4 + k] minus 1374, for k from 0, and length + 1 characters are
        // produced. offset + 4 + length must stay inside the table.
        int current = 78 - start;
        int index = 0;
        length++;
        offset += 4;
        short[] table = NFilterXSafeUtil.encodedTable;
        char[] chars = new char[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if(table == null) {
            previous = offset;
            delta = current;
            emit = false;
        }
        else {
            emit = true;
        }
        while(true) {
            if(emit) {
                chars[index] = (char) current;
                if(index == length) {
                    return new String(chars);
                }
                previous = current;
                delta = table[offset];
                index++;
                emit = false;
                continue;
            }
            offset++;
            current = previous - delta - 1374;
            emit = true;
        }
    }
}
