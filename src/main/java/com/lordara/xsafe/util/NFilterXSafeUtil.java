/*
 * Recovers plaintext from hex-encoded ciphertext with a symmetric key that is derived rather than
 * stored. decrypt takes the public key string from NFilterXSafePublicKey and runs it through two
 * derivations: digest-and-XOR in mixWithDigest, and 8-character slicing with AND/OR in
 * deriveKeyBytes. It XORs the two results with each other and with a built-in string, then
 * hex-digests that into the key bytes. Algorithm names, the error code and the message come from
 * decodeString, which rebuilds them from encodedChars using its three int arguments as offsets.
 */
package com.lordara.xsafe.util;

import com.lordara.xsafe.cert.INIXSAFEException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class NFilterXSafeUtil {

    private static final short[] encodedChars = {69, 62, -114, 50, 1378, 1388, 1379, 1363, 1369, 1339, 1420, 1366, 1409, 1377,
            1382, 1359, 1387, 1292, -16266, 4534, 962, 16266, -15821, 7841, 1402, 12074, -14302, 5538, 1371, 1374,
            1381, 1370, 1373, 1372, 1380, 1420, 1329, 1418, 1328, 1373, 1418, 1375, 1330, 1418, 1328, 1369, 1379,
            1372, 1373, 1423, 1328, 1377, 1368, 1424, 1322, 1383, 1372, 1417, 1326, 1375, 1421, 1331, 1365, 1359};
    /**
     * Read only through bit operations that form decodeString arguments, and never reassigned
     * here.
     */
    private static int seedValue = 0x2b;

    private static byte[] xorStrings(String str1, String str2)
    {
        byte[] b1 = str1.getBytes();
        byte[] b2 = str2.getBytes();
        byte[] xor;

        // The result has the shorter length, so the longer string's tail is dropped; for example,
        // lengths 64 and 72 give 64 bytes.
        int size = b1.length > b2.length ? b2.length : b1.length;
        xor = new byte[size];

        for (int i = 0; i < b1.length && i < b2.length; i++)
        {
            xor[i] = (byte) (b1[i] ^ b2[i]);
            // These hex strings and builders are built on each pass and then discarded, so only
            // xor affects the output.
            String s1 = Integer.toHexString(0xFF & b1[i]);
            String s2 = Integer.toHexString(0xFF & b2[i]);
            String s3 = Integer.toHexString(0xFF & xor[i]);
            new StringBuilder().append(decodeString(30, 31, -1)).append(s1);
            new StringBuilder().append(decodeString(30, 31, -1)).append(s2);
            new StringBuilder().append(decodeString(30, 31, -1)).append(s3);
        }
        return xor;
    }

    private static byte[] andBytes(byte[] b1, byte[] b2)
    {
        byte[] and;

        // Unlike xorStrings, the array takes the longer length, and positions past the shorter
        // input stay zero; for example, 8 and 10 bytes give 10 bytes with the last two 0.
        int size = b1.length < b2.length ? b2.length : b1.length;
        and = new byte[size];

        for (int i = 0; i < b1.length && i < b2.length; i++)
        {
            and[i] = (byte) (b1[i] & b2[i]);
        }
        return and;
    }

    private static byte[] orBytes(byte[] b1, byte[] b2)
    {
        byte[] or;

        // Sized like andBytes: bytes beyond the shorter input stay zero and are not copied from
        // the longer one.
        int size = b1.length < b2.length ? b2.length : b1.length;
        or = new byte[size];

        for (int i = 0; i < b1.length && i < b2.length; i++)
        {
            or[i] = (byte) (b1[i] | b2[i]);
        }
        return or;
    }

    private static String digestHex(byte[] data) throws Exception
    {
        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance(decodeString(seedValue & 5, (seedValue & 5) | 0x1C, 57));
            md.update(data);
            byte[] tmp = md.digest();
            StringBuffer resultBuffer = new StringBuffer();
            for (int i = 0; i < tmp.length; i++)
            {
                // Adding 0x100 forces three hex digits and substring(1) keeps the low two, so each
                // byte becomes exactly two lowercase digits; for example, 0x0a gives "10a" and
                // then "0a".
                resultBuffer.append(Integer.toString((tmp[i] & 0xff) + 0x100, 16).substring(1));
            }
            return resultBuffer.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw e;
        }
    }

    /**
     * Same as digestHex, but it hashes the string's bytes in the platform default charset.
     */
    private static String digestStringHex(String data) throws Exception
    {
        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance(decodeString(seedValue & 5, (seedValue & 5) | 0x1C, 57));
            md.update(data.getBytes());
            byte[] tmp = md.digest();
            StringBuffer resultBuffer = new StringBuffer();
            for (int i = 0; i < tmp.length; i++)
            {
                resultBuffer.append(Integer.toString((tmp[i] & 0xff) + 0x100, 16).substring(1));
            }
            return resultBuffer.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw e;
        }
    }

    private static byte[] deriveKeyBytes(String data) throws Exception
    {
        String[] dataList = new String[9];
        String dataBuffer = data;

        // The input needs at least 72 characters: nine 8-character slices are taken, and substring
        // throws on shorter input; anything past 72 is ignored.
        for (int i = 0; i < dataList.length; i++)
        {
            dataList[i] = dataBuffer.substring(0, 8);
            dataBuffer = dataBuffer.substring(8);
        }
        byte[] and_1 = null;
        byte[] and_2 = null;
        byte[] or_1 = null;
        byte[] or_2 = null;

        // Only slots 0, 2, 4 and 6 act, each pairing slice i with slice i+1, so slices 0-3 feed
        // the AND branch, slices 4-7 feed the OR branch and slice 8 is unused.
        for (int i = 0; i < dataList.length; i++)
        {
            switch (i)
            {
                case 0:
                    and_1 = andBytes(dataList[i].getBytes(), dataList[i + 1].getBytes());
                    break;
                case 2:
                    and_2 = andBytes(dataList[i].getBytes(), dataList[i + 1].getBytes());
                    break;
                case 4:
                    or_1 = orBytes(dataList[i].getBytes(), dataList[i + 1].getBytes());
                    break;
                case 6:
                    or_2 = orBytes(dataList[i].getBytes(), dataList[i + 1].getBytes());
                    break;
                default:
                    break;
            }
        }
        byte[] s1 = andBytes(and_1, and_2);
        byte[] s2 = orBytes(or_1, or_2);
        // For single-byte characters both halves are 8 bytes, so the XOR is 8 bytes, and the
        // method returns the digest's hex text as bytes.
        return digestHex(xorStrings(new String(s1), new String(s2))).getBytes();
    }

    private static byte[] mixWithDigest(String data) throws Exception
    {
        // The digest's hex text is XORed with the input itself, truncated to the shorter of the
        // two.
        return xorStrings(digestStringHex(data), data);
    }

    private static INIXSAFEException wrapException(Exception e)
    {
        INIXSAFEException ex = new INIXSAFEException(e);
        ex.setErrorCode(decodeString(27, 28, 23));
        ex.setErrorMessage(decodeString(0, 9, 1));
        return ex;
    }

    private static byte[] hexToBytes(String hexStr)
    {
        // Null or empty input gives null; an odd length drops the last character, and a non-hex
        // pair throws NumberFormatException.
        if (hexStr == null || hexStr.length() == 0)
            return null;

        byte[] byteArray = new byte[hexStr.length() / 2];

        for (int i = 0; i < byteArray.length; i++)
        {
            byteArray[i] = (byte) Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
        }
        return byteArray;
    }

    /**
     * Returns data unchanged when useDecrypt is false; otherwise data must be hex text.
     */
    static String decrypt(String data, boolean useDecrypt) throws INIXSAFEException
    {
        String enc_data = data;
        if (useDecrypt == true)
        {
            try
            {
                String key = NFilterXSafePublicKey.getPublicKey();

                String key1 = new String(mixWithDigest(key));
                String key2 = new String(deriveKeyBytes(key));
                byte[] key3 = xorStrings(key1, key2);
                String keyStr = decodeString(seedValue >>> 1, 0, 26);
                // key4 is the digest's hex text as bytes, so its length is twice the digest size;
                // if the cipher rejects that size, init throws and the error is wrapped below.
                byte[] key4 = digestHex(xorStrings(new String(keyStr.getBytes()), new String(key3))).getBytes();

                // The same decoded name serves as both the key algorithm and the cipher
                // transformation.
                SecretKeySpec keySpec = new SecretKeySpec(key4, decodeString(13, 29, -1));
                Cipher cipher = Cipher.getInstance(decodeString(13, 29, -1));
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
                byte[] finalData = cipher.doFinal(hexToBytes(enc_data));
                // The plaintext bytes become a String in the platform default charset.
                enc_data = new String(finalData);
            }
            catch (Exception e)
            {
                // Any failure, including a bad hex string, a rejected key or a failed doFinal, is
                // reported as INIXSAFEException with a fixed error code and message.
                throw wrapException(e);
            }
        }
        return enc_data;
    }

    // Decodes an obfuscated string from encodedChars
    private static String decodeString(int i, int j, int k) {
        k += 4;
        int index = 0;
        int length = 32 - j;
        int value = 78 - i;
        short[] table = encodedChars;
        char[] buffer = new char[length];
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = length;
            delta = k;
            emit = 0;
        } else {
            emit = 1;
        }
        // The output length is 32 - j and the first char is 78 - i. Each later char is the
        // previous one plus table[k] minus 1374, with k starting at the caller's k + 5 and
        // advancing one per char. Together, i, j and k choose which slice of encodedChars is read.
        while (true) {
            if (emit != 0) {
                buffer[index] = (char) value;
                if (++index == length) {
                    return new String(buffer);
                }
                k++;
                previous = value;
                delta = table[k];
                emit = 0;
                continue;
            }
            value = previous + delta - 1374;
            emit = 1;
        }
    }
}
