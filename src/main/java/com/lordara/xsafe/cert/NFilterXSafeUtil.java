/*
 * Derives a symmetric key from the public key string and uses it to decrypt hex-encoded values.
 * createSessionKey combines two things: the hex digest of the public key XORed with the key text,
 * and a hash of the key's 8-character slices folded together with AND, OR and XOR. It XORs those
 * two with a decoded constant and hashes the result; the bytes of that hex digest become the
 * cipher key. decryptPair and decryptValue rebuild this key on every call, decrypt through
 * decryptWithKey, and wrap any failure in an INIXSAFEException. Algorithm names, the constant and
 * the error texts all come from decodeString, which reads the shared encodedTable.
 */
package com.lordara.xsafe.cert;

import com.lordara.xsafe.util.NFilterXSafePublicKey;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class NFilterXSafeUtil
{
    /**
     * decodeString reads this table. Each entry it reads is added to the previous character, so
     * changing one entry changes every later character of every string decoded through that
     * position.
     */
    private static final short[] encodedTable = new short[]{
        57, 122, -122, 23, 1378, 1388, 1379, 1363, 1369, 1339, 1420, 1366, 1409, 1377, 1382,
        1359, 1387, 1292, -16266, 4534, 962, 16266, -15821, 7841, 1402, 12074, -14302, 5538,
        1371, 1374, 1381, 1370, 1373, 1372, 1380, 1420, 1329, 1418, 1328, 1373, 1418, 1375, 1330,
        1418, 1328, 1369, 1379, 1372, 1373, 1423, 1328, 1377, 1368, 1424, 1322, 1383, 1372, 1417,
        1326, 1375, 1421, 1331, 1365, 1359
    };
    /**
     * Nothing here assigns to seed, so each expression built from it, such as seed - 4 or seed |
     * 17, always gives the same argument to decodeString.
     */
    private static int seed = 4;

    /**
     * XORs the default-charset bytes of the two strings position by position. The result is as
     * long as the shorter input, so the tail of the longer one is dropped; for example, 3 bytes
     * against 5 bytes gives 3 bytes.
     */
    private static byte[] xorStrings(final String first, final String second)
    {
        final byte[] firstBytes = first.getBytes();
        final byte[] secondBytes = second.getBytes();
        int length;
        if (firstBytes.length > secondBytes.length)
        {
            length = secondBytes.length;
        }
        else
        {
            length = firstBytes.length;
        }

        final byte[] result = new byte[length];
        for (int i = 0; i < firstBytes.length && i < secondBytes.length; ++i)
        {
            result[i] = (byte) (firstBytes[i] ^ secondBytes[i]);
            (new StringBuilder()).append(decodeString(seed - 4, seed - 4 | 30, seed - 4)).append(Integer.toHexString(firstBytes[i] & 255));
            (new StringBuilder()).append(decodeString(seed - 4, seed - 4 | 30, seed - 4)).append(Integer.toHexString(secondBytes[i] & 255));
            (new StringBuilder()).append(decodeString(seed - 4, seed - 4 | 30, seed - 4)).append(Integer.toHexString(result[i] & 255));
        }

        return result;
    }

    /**
     * The result is as long as the longer input, but only the overlapping positions are ANDed; the
     * rest stay 0. For example, 8 bytes with 10 bytes gives 10 bytes whose last two are 0.
     */
    private static byte[] andBytes(final byte[] first, final byte[] second)
    {
        int length;
        if (first.length < second.length)
        {
            length = second.length;
        }
        else
        {
            length = first.length;
        }

        final byte[] result = new byte[length];
        for (int i = 0; i < first.length && i < second.length; ++i)
        {
            result[i] = (byte) (first[i] & second[i]);
        }

        return result;
    }

    /**
     * Works like andBytes but with OR; positions past the shorter input also stay 0 instead of
     * copying the longer input's bytes.
     */
    private static byte[] orBytes(final byte[] first, final byte[] second)
    {
        int length;
        if (first.length < second.length)
        {
            length = second.length;
        }
        else
        {
            length = first.length;
        }

        final byte[] result = new byte[length];
        for (int i = 0; i < first.length && i < second.length; ++i)
        {
            result[i] = (byte) (first[i] | second[i]);
        }

        return result;
    }

    /**
     * Digests the bytes with the algorithm named by decodeString and writes each digest byte as
     * two lowercase hex digits.
     */
    private static String hashToHex(final byte[] data) throws Exception
    {
        try
        {
            final MessageDigest digest = MessageDigest.getInstance(decodeString(encodedTable[0] + 1, seed - 3, seed - 3 + 1));
            digest.update(data);
            final byte[] hash = digest.digest();
            final StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < hash.length; ++i)
            {
                // Adding 256 and dropping the first digit keeps a leading zero: 0x0a becomes 266,
                // which is "10a", which becomes "0a".
                buffer.append(Integer.toString((hash[i] & 255) + 256, 16).substring(1));
            }

            return buffer.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw e;
        }
    }

    /**
     * Same digest and hex formatting as hashToHex, applied to the default-charset bytes of the
     * text.
     */
    private static String hashStringToHex(final String text) throws Exception
    {
        try
        {
            final MessageDigest digest = MessageDigest.getInstance(decodeString(encodedTable[0] + 1, seed - 3, seed - 3 + 1));
            digest.update(text.getBytes());
            final byte[] hash = digest.digest();
            final StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < hash.length; ++i)
            {
                buffer.append(Integer.toString((hash[i] & 255) + 256, 16).substring(1));
            }

            return buffer.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw e;
        }
    }

    // Splits the key into nine 8-character parts and combines pairs of them bitwise before hashing.
    private static byte[] deriveKeyBytes(final String publicKey) throws Exception
    {
        // The key needs at least 72 characters; a shorter one makes substring throw
        // StringIndexOutOfBoundsException, which the decrypt methods wrap. Characters after the
        // 72nd are ignored.
        final String[] parts = new String[9];
        String remaining = publicKey;
        for (int i = 0; i < parts.length; ++i)
        {
            parts[i] = remaining.substring(0, 8);
            remaining = remaining.substring(8);
        }

        byte[] firstAnd = null;
        byte[] secondAnd = null;
        byte[] firstOr = null;
        byte[] secondOr = null;

        // Only parts 0 to 7 are paired: 0 with 1 and 2 with 3 by AND, 4 with 5 and 6 with 7 by OR.
        // Part 8 does not enter the result.
        for (int i = 0; i < parts.length; ++i)
        {
            switch (i)
            {
                case 0:
                    firstAnd = andBytes(parts[i].getBytes(), parts[i + 1].getBytes());
                    break;
                case 2:
                    secondAnd = andBytes(parts[i].getBytes(), parts[i + 1].getBytes());
                    break;
                case 4:
                    firstOr = orBytes(parts[i].getBytes(), parts[i + 1].getBytes());
                    break;
                case 6:
                    secondOr = orBytes(parts[i].getBytes(), parts[i + 1].getBytes());
                    break;
                default:
                    break;
            }
        }

        // The two AND results are ANDed and the two OR results are ORed. Both are turned back into
        // strings so that xorStrings can XOR them, and the hex digest of that XOR is returned as
        // bytes.
        final byte[] andResult = andBytes(firstAnd, secondAnd);
        final byte[] orResult = orBytes(firstOr, secondOr);
        final byte[] combined = xorStrings(new String(andResult), new String(orResult));
        final String hash = hashToHex(combined);
        return hash.getBytes();
    }

    /**
     * XORs the text's hex digest with the text itself, cut to whichever of the two is shorter.
     */
    private static byte[] hashXorBytes(final String text) throws Exception
    {
        return xorStrings(hashStringToHex(text), text);
    }

    /**
     * Nothing is cached; each call reads the public key again, so a changed key changes the
     * session key right away.
     */
    private static String createSessionKey() throws Exception
    {
        final String publicKey = NFilterXSafePublicKey.getPublicKey();
        final String hashed = new String(hashXorBytes(publicKey));
        final String derived = new String(deriveKeyBytes(publicKey));
        final byte[] constantBytes = decodeString(27, seed | 17, seed | 17 | 10).getBytes();
        final byte[] mixed = xorStrings(hashed, derived);
        final byte[] keyMaterial = xorStrings(new String(constantBytes), new String(mixed));
        return hashToHex(keyMaterial);
    }

    /**
     * Parses pairs of hex digits into bytes; for example, "0aff" gives {10, -1}. Null or empty
     * input gives null, a final odd digit is ignored, and a pair that is not hex throws
     * NumberFormatException.
     */
    private static byte[] hexToBytes(final String hex)
    {
        if (hex != null && hex.length() != 0)
        {
            final byte[] bytes = new byte[hex.length() / 2];

            for (int i = 0; i < bytes.length; ++i)
            {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }

            return bytes;
        }
        else
        {
            return null;
        }
    }

    /**
     * The original exception is kept as the cause; the error code and message are decoded from the
     * table.
     */
    private static INIXSAFEException wrapException(final Exception cause)
    {
        final INIXSAFEException exception = new INIXSAFEException(cause);
        exception.setErrorCode(decodeString(encodedTable[3] + 1, encodedTable[3] + 1 + 3, encodedTable[3] + 1 + 3 & 7));
        exception.setErrorMessage(decodeString(seed - 2, seed - 2 - 2, seed - 2 - 2 | 22));
        return exception;
    }

    /**
     * Returns the inputs unchanged when encrypted is false. Otherwise one derived key serves both
     * values; the first is always decrypted, and a null second is left as null.
     */
    static String[] decryptPair(final String first, final String second, final boolean encrypted) throws INIXSAFEException
    {
        final String[] result = new String[]{first, second};
        if (encrypted)
        {
            try
            {
                final String key = createSessionKey();
                result[0] = decryptWithKey(key, first);
                if (second != null)
                {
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
     * Single-value counterpart of decryptPair, with the same key derivation and the same exception
     * wrapping.
     */
    static String decryptValue(String value, final boolean encrypted) throws INIXSAFEException
    {
        if (encrypted)
        {
            try
            {
                final String key = createSessionKey();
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
     * The default-charset bytes of the key string are the key material, so their count must suit
     * the cipher. The same decoded name is used for both the key algorithm and the transformation,
     * and the plaintext is read back with the default charset.
     */
    private static String decryptWithKey(String key, final String hexData) throws Exception
    {
        byte[] bytes = key.getBytes();
        final SecretKeySpec spec = new SecretKeySpec(bytes, decodeString(seed - 4, seed - 4 | 13, seed - 2));
        final Cipher cipher = Cipher.getInstance(decodeString(seed - 4, seed - 4 | 13, seed - 2));
        cipher.init(Cipher.DECRYPT_MODE, spec);
        bytes = cipher.doFinal(hexToBytes(hexData));
        return new String(bytes);
    }

    // Decodes an obfuscated string: each character follows from the previous one plus a table entry.
    private static String decodeString(int offset, int start, int length)
    {
        // The first character is 78 - start. Each later character is the previous one plus
        // encodedTable[offset + 4 + k] minus 1374, where k counts from 0, and length + 1
        // characters are returned. offset + 4 + length must not go past the table, or the lookup
        // throws ArrayIndexOutOfBoundsException.
        int current = 78 - start;
        final short[] table = NFilterXSafeUtil.encodedTable;
        offset += 4;
        length++;
        int index = -1;
        final char[] chars = new char[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null)
        {
            previous = length;
            delta = offset;
            emit = false;
        }
        else
        {
            emit = true;
        }
        while (true)
        {
            if (emit)
            {
                index++;
                chars[index] = (char) current;
                if (index == length)
                {
                    return new String(chars);
                }
                previous = current;
                delta = table[offset];
                emit = false;
                continue;
            }
            current = previous + delta - 1374;
            offset++;
            emit = true;
        }
    }
}
