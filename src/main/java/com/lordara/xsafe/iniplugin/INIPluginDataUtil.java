/*
 * Provides helper routines for plugin data: splitting delimited text into Properties, loading
 * property files and classpath resources, hex and 5-bit text encodings of byte arrays, charset
 * re-encoding, a local host address check, and builders that wrap text in fixed fragments. Most
 * fixed text the methods use (property keys, markers, charset names, messages, fragments) is built
 * at run time by the private decryptString from windows of the static cipherTable, often with
 * arguments derived from the static key field. Neither static field is ever written, and no
 * instance state exists, so the public methods are independent and can be called in any order.
 */
package com.lordara.xsafe.iniplugin;

import com.lordara.core.util.Base64Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class INIPluginDataUtil
{

    /**
     * Source bytes for decryptString; every string built from it depends on the exact byte values
     * and their positions, so editing or reordering any entry changes each string whose window
     * covers that position.
     */
    private static final byte[]    cipherTable  =
        {
            (byte) 89, (byte) 98, (byte) -15, (byte) -49, (byte) -39, (byte) -12,
            (byte) 13,
            (byte) -61, (byte) 60, (byte) -4, (byte) -28, (byte) -26,
            (byte) -11, (byte) -18, (byte) -11, (byte) -3, (byte) 6,
            (byte) -88, (byte) 13, (byte) -61, (byte) -14, (byte) -4,
            (byte) 1, (byte) 13, (byte) -61, (byte) 58, (byte) -9,
            (byte) -9, (byte) -19, (byte) -81, (byte) 66, (byte) -11,
            (byte) -7, (byte) -96, (byte) 58, (byte) -3, (byte) -6,
            (byte) -19, (byte) -22, (byte) -12, (byte) -15, (byte) -8,
            (byte) 26, (byte) -58, (byte) 6, (byte) -39, (byte) 16,
            (byte) -14, (byte) -25, (byte) 56, (byte) -28, (byte) 3,
            (byte) -21, (byte) -5, (byte) -8, (byte) -66, (byte) -64,
            (byte) -15, (byte) -7, (byte) -21, (byte) -67, (byte) 57,
            (byte) -26, (byte) -1, (byte) -27, (byte) 5, (byte) -29,
            (byte) 7, (byte) -17, (byte) -9, (byte) -1, (byte) -6,
            (byte) -17, (byte) -4, (byte) -9, (byte) -88, (byte) 72,
            (byte) -17, (byte) -91, (byte) 64, (byte) -9, (byte) -26,
            (byte) -9, (byte) -80, (byte) 29, (byte) 25, (byte) -10,
            (byte) -7, (byte) -13, (byte) -45, (byte) 21, (byte) -14,
            (byte) -25, (byte) -16, (byte) 0, (byte) 43, (byte) -28,
            (byte) 3, (byte) -21, (byte) -5, (byte) -8, (byte) -96,
            (byte) 64, (byte) -23, (byte) 1, (byte) -19, (byte) 2,
            (byte) -32, (byte) -6, (byte) -14, (byte) -52, (byte) -39,
            (byte) 60, (byte) -21, (byte) 9, (byte) -33, (byte) 6,
            (byte) -28, (byte) 3, (byte) -21, (byte) -5, (byte) -8,
            (byte) -94, (byte) 16, (byte) -64, (byte) 96, (byte) -33,
            (byte) 5, (byte) -94, (byte) 71, (byte) -66, (byte) -39,
            (byte) -12, (byte) 13, (byte) -61, (byte) 43, (byte) -28,
            (byte) 3, (byte) -21, (byte) -5, (byte) -8, (byte) -96,
            (byte) 64, (byte) -23, (byte) 1, (byte) -19, (byte) 2,
            (byte) -32, (byte) -6, (byte) -14, (byte) -52, (byte) 33,
            (byte) -21, (byte) 9, (byte) -33, (byte) 6, (byte) -28,
            (byte) 3, (byte) -21, (byte) -5, (byte) -8, (byte) -96,
            (byte) 71, (byte) -13, (byte) -27, (byte) -50, (byte) -39,
            (byte) -95, (byte) -1, (byte) 6, (byte) -39, (byte) -1,
            (byte) -6, (byte) -67, (byte) -1, (byte) -24, (byte) 6,
            (byte) -20, (byte) -20, (byte) -3, (byte) -6, (byte) -82,
            (byte) 61, (byte) -17, (byte) -21, (byte) -1, (byte) -27,
            (byte) -73, (byte) 21, (byte) 15, (byte) -11, (byte) -14,
            (byte) 3, (byte) -5, (byte) -21, (byte) -8, (byte) -88,
            (byte) 63, (byte) -86, (byte) -12, (byte) 6, (byte) -61,
            (byte) 38, (byte) -25, (byte) 56, (byte) -28, (byte) 3,
            (byte) -21, (byte) -5, (byte) -8, (byte) -66
        };

    /**
     * Only read, and mostly through bit masks (key & 0x3dd and the like) that become decryptString
     * arguments; a different value would change every string built from those masked results.
     */
    private static int key = 187;

    /**
     * Passes straight through to Base64Util.encode; base64Decode below is the matching call to
     * Base64Util.decode, and exceptions from the library propagate uncaught.
     */
    public byte[] base64Encode(byte[] szData) throws Exception
    {
        byte[] ret = null;

        ret = Base64Util.encode(szData);

        return ret;
    }

    public byte[] base64Decode(byte[] szData) throws Exception
    {
        byte[] ret = null;

        ret = Base64Util.decode(szData);

        return ret;
    }

    /**
     * Same as the four-argument form with bDecode false, so values are stored exactly as they
     * appear in szData.
     */
    public Properties parseToken(String szData,
        String szDelimiters1,
        String szDelimiters2) throws Exception
    {
        return parseToken(szData, false, szDelimiters1, szDelimiters2);
    }

    /**
     * Each character of szDelimiters1 separates pairs and each character of szDelimiters2
     * separates a name from its value, because StringTokenizer treats its delimiter string as a
     * set of single characters.
     */
    public Properties parseToken(String szData, boolean bDecode,
        String szDelimiters1, String szDelimiters2) throws Exception
    {
        Properties props = new Properties();
        // StringTokenizer skips empty tokens, so repeated delimiters produce no empty entries. A
        // pair with no value is stored with "", and one made of delimiters alone is skipped.
        StringTokenizer stz1 = new StringTokenizer(szData, szDelimiters1);
        StringTokenizer stz2 = null;
        // This local key shadows the static field of the same name within this method.
        String key = null;
        String val = null;
        Object existing = null;
        while (stz1.hasMoreTokens())
        {
            // Only the first two inner tokens are used; with "a=b=c" and "=" the value is "b" and
            // "c" is dropped.
            stz2 = new StringTokenizer(stz1.nextToken(), szDelimiters2);
            if (!stz2.hasMoreTokens())
                continue;
            key = stz2.nextToken();
            if (stz2.hasMoreTokens())
                val = stz2.nextToken();
            else
                val = "";
            if (bDecode)
                val = URLDecoder.decode(val);

            // repeated keys collect their values in a Vector
            existing = props.get(key);
            if (existing == null)
                props.put(key, val);
            else if (existing instanceof String)
            {
                // Once a key repeats, its entry is a Vector, not a String; Properties.getProperty
                // returns null for non-String values, so callers must use get and check the type.
                Vector vec = new Vector();
                vec.addElement(existing);
                vec.addElement(val);
                props.put(key, vec);
            }
            else
            {
                ((Vector) existing).addElement(val);
                props.put(key, existing);
            }
        }
        return props;
    }

    /**
     * Unlike parseToken, the delimiters are matched here as whole strings through indexOf. A count
     * is read first, then that many records of four values each, stored under four built key names
     * suffixed with the record number.
     */
    public Properties parseFileToken(String szData, boolean bDecode,
        String szDelimiters1, String szDelimiters2) throws Exception
    {
        Properties props = new Properties();

        String firstKey = decryptString(159, -cipherTable[4], 69);
        String secondKey = decryptString(key & 0x3dd, -cipherTable[4], cipherTable[129] - 1);
        String thirdKey = decryptString(key & 0x3de, -cipherTable[4], cipherTable[129] - 1);
        String fourthKey = decryptString(key & 0x3dc, -cipherTable[4], cipherTable[129] - 1);

        int first = 0;

        // Locates the count marker; the count text is taken from four characters past the marker's
        // start up to the next szDelimiters1.
        int token = szData.indexOf(decryptString(cipherTable[51], cipherTable[202] - 1, -cipherTable[60]));
        int end = szData.indexOf(szDelimiters1, token);
        String count = szData.substring(token + 4, end);

        String countKey = decryptString(104, cipherTable[202], -cipherTable[60]);

        props.put(countKey, count);

        // A missing marker or non-numeric count makes substring or Integer.parseInt throw, so
        // malformed input never yields a partial result.
        int entryCount = Integer.parseInt(count);
        int offset = end + 1;

        for (int i = 0; i < entryCount; ++i)
        {

            // Keys carry a 1-based suffix, so the first record's keys end in "1" and the third
            // record's in "3".
            firstKey = decryptString(159, -cipherTable[4], 69) + (i + 1);
            secondKey = decryptString(key & 0x3dd, -cipherTable[4], cipherTable[129] - 1) + (i + 1);
            thirdKey = decryptString(key & 0x3de, -cipherTable[4], cipherTable[129] - 1) + (i + 1);
            fourthKey = decryptString(key & 0x3dc, -cipherTable[4], cipherTable[129] - 1) + (i + 1);

            // Each value begins one character after the next szDelimiters2 and ends at the
            // following szDelimiters1; each search starts where the previous value began.
            token = szData.indexOf(szDelimiters2, offset) + 1;

            props.put(firstKey,
                szData.substring(token, szData.indexOf(szDelimiters1, token)));

            first = token;

            token = szData.indexOf(szDelimiters2, first) + 1;

            props.put(secondKey,
                szData.substring(token, szData.indexOf(szDelimiters1, token)));

            first = token;
            token = szData.indexOf(szDelimiters2, first) + 1;

            props.put(thirdKey,
                szData.substring(token, szData.indexOf(szDelimiters1, token)));

            first = token;
            token = szData.indexOf(szDelimiters2, first) + 1;

            // The last value of a record may run to the end of szData when no further
            // szDelimiters1 follows.
            end = szData.indexOf(szDelimiters1, token);
            if (end == -1)
                end = szData.length();

            props.put(fourthKey, szData.substring(token, end));

            // The next record's search resumes from the start of this record's fourth value.
            offset = token;
        } // end of for...
        return props;
    }

    /**
     * Same as the four-argument form with the header included.
     */
    public String makeJavaScript(String szData, String szName,
        String szDelimiters) throws Exception
    {
        return makeJavaScript(szData, szName, szDelimiters, true);
    }

    public String makeJavaScript(String szData, String szName,
        String szDelimiters, boolean bWithHeader) throws Exception
    {
        StringBuffer sbRet = new StringBuffer();
        // Each character of szDelimiters is a separator; empty tokens are skipped, so empty szData
        // yields only the header and the opening and closing fragments.
        StringTokenizer stz = new StringTokenizer(szData, szDelimiters);

        // optional header with the given name
        if (bWithHeader)
        {
            sbRet.append(decryptString(-cipherTable[4], -cipherTable[41], -cipherTable[10]));
            sbRet.append(szName);
            sbRet.append(decryptString(key & 0x3c0, cipherTable[84], cipherTable[106]));
        }

        // insert tokens...
        sbRet.append(decryptString(79, cipherTable[94], -cipherTable[10]));
        while (stz.hasMoreTokens())
        {
            // Every token is wrapped in the same pair of fixed fragments, in input order.
            sbRet.append(decryptString(cipherTable[67], 36, 83));
            sbRet.append(stz.nextToken());
            sbRet.append(decryptString(158, 36, cipherTable[8]));
        }
        sbRet.append(decryptString(cipherTable[94], cipherTable[51], 68));

        return sbRet.toString();
    }

    /**
     * Fails early with an IllegalArgumentException whose message begins with the given path when
     * the file does not exist.
     */
    public Properties loadProperties(String szFile) throws Exception
    {

        File f = new File(szFile);
        FileInputStream fi = null;
        BufferedInputStream bi = null;

        if (!f.exists())
        {
            throw new IllegalArgumentException(szFile + decryptString(149, cipherTable[42], cipherTable[94]));
        }

        Properties p = new Properties();

        try
        {

            fi = new FileInputStream(f);
            bi = new BufferedInputStream(fi);

            // Properties.load(InputStream) reads the stream as ISO-8859-1 with escape sequences.
            p.load(bi);

        }
        finally
        {

            // The empty catches also absorb the NullPointerException raised when a stream was
            // never created, so the original exception from the try block is the one that
            // propagates.
            try
            {
                bi.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                fi.close();
            }
            catch (Exception e)
            {
            }

        }

        return p;

    }

    /**
     * Resolves szFile against this object's runtime class.
     */
    public InputStream loadInputStream(String szFile) throws Exception
    {
        return loadInputStream(this, szFile);
    }

    public InputStream loadInputStream(Object obj, String szFile) throws Exception
    {

        InputStream ret = null;

        Class cls = obj.getClass();

        // Class.getResourceAsStream resolves a relative name against the class's package and a
        // name starting with "/" from the classpath root; the caller owns the returned stream and
        // must close it.
        ret = cls.getResourceAsStream(szFile);

        // A missing resource is reported as an exception instead of returning null.
        if (ret == null)
            throw new Exception(decryptString(102, -cipherTable[68], cipherTable[129] - 1));

        return ret;

    }

    /**
     * Reads one byte at a time until end of stream and maps each byte to the char of the same
     * value 0 to 255, so multi-byte encodings are not decoded; the stream is left open.
     */
    public String getInputString(InputStream is) throws Exception
    {
        int data = 0;
        StringBuffer sb = new StringBuffer();
        while ((data = is.read()) != -1)
        {
            sb.append((char) data);
        }
        return sb.toString();
    }

    /**
     * Encodes the text to bytes in one built charset name and decodes those bytes as another; kte
     * swaps the two names, so it reverses etk only when the bytes survive both conversions. An
     * unknown charset name throws.
     */
    public String etk(String szPlainText) throws Exception
    {
        String ret = null;

        ret = new String(szPlainText.getBytes(decryptString(135, key & 0x67, -cipherTable[175])),
         decryptString(165, key & 0x66, cipherTable[95]));

        return ret;
    }

    public String kte(String szPlainText) throws Exception
    {
        String ret = null;

        ret = new String(szPlainText.getBytes(decryptString(165, key & 0x66, cipherTable[95])),
         decryptString(135, key & 0x67, -cipherTable[175]));

        return ret;
    }

    /**
     * Returns null when any address of the local host equals an entry of serverIP, the exception
     * text when the lookup fails, and otherwise every listed address wrapped in fixed fragments;
     * an empty array yields "".
     */
    public String checkServerIP(String[] serverIP)
    {

        String ret = null;

        try
        {

            InetAddress local = InetAddress.getLocalHost();
            // Looks up all addresses bound to the local host name, so a machine with several
            // interfaces matches on any of them.
            InetAddress[] list = InetAddress.getAllByName(local.getHostName());

            for (int i = 0; i < list.length; i++)
            {
                String ip = list[i].getHostAddress();
                for (int j = 0; j < serverIP.length; j++)
                {
                    // The comparison is exact text equality of the address strings, with no
                    // normalization.
                    if (ip.equals(serverIP[j]))
                        return null;
                }
            }

        }
        catch (Exception e)
        {
            return e.toString();
        }

        ret = "";

        for (int i = 0; i < serverIP.length; i++)
        {
            int n1 = key & 0x6c;
            ret +=
                decryptString(165, n1, n1 | 0x13) + serverIP[i] + decryptString(165, key & 0x6c, cipherTable[182]);
        }

        return ret;
    }

    public void printHex(byte[] b)
    {

        for (int i = 0; i < b.length; ++i)
        {
            // Integer.toHexString does not pad, so byte 0x0A prints as "a" and byte -1 prints as
            // "ff" after the & 0x00FF mask.
            System.out.print(decryptString(166, -cipherTable[4], cipherTable[46])
                + java.lang.Integer.toHexString((int) b[i] & 0x00FF)
                + decryptString(key & 0x3ee, (key & 0x3ee) & 0x7c, -cipherTable[5]));
        }
        System.out.println();

    }

    /**
     * Produces two lowercase ASCII hex characters per input byte, high nibble first; byte 0x3C
     * becomes '3','c'.
     */
    public byte[] convertHex(byte[] data)
    {
        final char[] hex = new char[]
            {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
                'd',
                'e', 'f'
            };
        byte[] ret = null;

        int nDataSize = 0;
        int i = 0;
        int t = 0;
        int d = 0;

        nDataSize = data.length;
        ret = new byte[nDataSize << 1];

        for (i = 0; i < nDataSize; ++i)
        {
            d = t++;
            // >>> binds tighter than &, so a negative byte such as -1 becomes 0x0FFFFFFF and the
            // 0x0F mask still leaves 15, giving 'f'.
            ret[d] = (byte) hex[data[i] >>> 4 & 0x0F];

            d = t++;
            ret[d] = (byte) hex[data[i] & 0x0F];
        }

        return ret;

    }

    public byte[] reconvertHex(byte[] data)
    {
        int nDataSize = 0;
        int i = 0;
        int t = 0;
        byte[] ret = null;

        // Integer division drops the last character of an odd-length input.
        nDataSize = data.length / 2;
        ret = new byte[nDataSize];

        for (i = 0; i < nDataSize; ++i)
        {
            // "3c" gives (3 << 4) | 12 = 0x3C; Character.digit also accepts uppercase, and a
            // non-hex character returns -1, which the masks turn into 0xF for that nibble.
            ret[i] =
                (byte) (((byte) Character.digit((char) data[t++], 16) << 4 & 0x000000F0)
                    | (byte) Character.digit((char) data[t++], 16)
                    & 0x0000000F);
        }

        return ret;

    }

    /**
     * Replaces non-overlapping matches from left to right; "aXbX" with "X" to "-" yields "a-b-".
     */
    public String replaceString(String str, String subStr, String changeStr)
    {
        StringBuffer retStrBuf = new StringBuffer();
        int pos = 0;
        int tmpPos = 0;
        int searchStrSize = subStr.length();

        while ((tmpPos = str.indexOf(subStr, pos)) != -1)
        {
            retStrBuf.append(str.substring(pos, tmpPos));
            retStrBuf.append(changeStr);
            // Resuming after the whole match keeps replacement text from being searched again.
            pos = tmpPos + searchStrSize;
        }
        retStrBuf.append(str.substring(pos));

        return retStrBuf.toString();
    }

    /**
     * Each nibble is 0 to 15, so Integer.toString gives exactly one digit and every byte becomes
     * two characters; 0x0A yields "0a".
     */
    public String makeByteToHexa(byte[] szDigest)
    {
        int nLen = szDigest.length;
        int temp = 0;
        byte[] bResult = new byte[nLen * 2];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < nLen; i++)
        {
            bResult[temp++] = (byte) ((szDigest[i] & 0xf0) >>> 4);
            bResult[temp++] = (byte) (szDigest[i] & 0x0f);
        }

        for (int i = 0; i < nLen * 2; i++)
        {
            sb.append(Integer.toString(bResult[i], 16));
        }
        return sb.toString();
    }

    /**
     * Splits the bytes into 5-bit groups, 8 groups per 5 bytes, and prints each group with
     * Integer.toString in base 16; values 0 to 31 give one or two characters, so output length
     * varies. Empty input yields "".
     */
    public String make5BitToString(byte[] szDigest)
    {
        int nLen = szDigest.length;
        int nQuotient = nLen / 5;
        int nRemain = nLen % 5;
        int nResultLen;
        int nResultIndex = 0;
        int nDigestIndex = 0;

        StringBuffer sb = new StringBuffer();

        // The zero padding makes the last group complete; a single byte 0xFF becomes groups 31,
        // 28, 0, 0, 0, 0, 0, 0 and the string "1f1c000000".
        if (nRemain != 0)
        {
            // pad the input to whole 5-byte groups
            byte[] temp = new byte[(nQuotient + 1) * 5];
            System.arraycopy(szDigest, 0, temp, 0, nLen);
            szDigest = temp;
            for (int i = nLen; i < temp.length; i++)
            {
                szDigest[i] = 0;
            }
            nResultLen = (nQuotient + 1) * 8;
        }
        else
        {
            nResultLen = nQuotient * 8;
        }

        byte[] bResult = new byte[nResultLen];
        // Each pass consumes exactly five input bytes and writes eight groups, which the padded
        // length guarantees.
        while (nResultIndex < nResultLen)
        {
            bResult[nResultIndex++] = (byte) ((szDigest[nDigestIndex] & 0xF8) >>> 3);
            bResult[nResultIndex++] =
                (byte) (((szDigest[nDigestIndex] & 0x07) << 2) | ((szDigest[++nDigestIndex] & 0xC0) >>> 6));
            bResult[nResultIndex++] = (byte) ((szDigest[nDigestIndex] & 0x3E) >> 1);
            bResult[nResultIndex++] =
                (byte) (((szDigest[nDigestIndex] & 0x01) << 4) | ((szDigest[++nDigestIndex] & 0xF0) >>> 4));
            bResult[nResultIndex++] =
                (byte) (((szDigest[nDigestIndex] & 0x0F) << 1) | ((szDigest[++nDigestIndex] & 0x80) >>> 7));
            bResult[nResultIndex++] = (byte) ((szDigest[nDigestIndex] & 0x7C) >> 2);
            bResult[nResultIndex++] =
                (byte) (((szDigest[nDigestIndex] & 0x03) << 3) | ((szDigest[++nDigestIndex] & 0xE0) >>> 5));
            bResult[nResultIndex++] = (byte) (szDigest[nDigestIndex++] & 0x1F);
        }

        for (int i = 0; i < nResultLen; i++)
        {
            sb.append(Integer.toString(bResult[i], 16));
        }
        return sb.toString();
    }

    /**
     * Same as the three-argument form with chunks of 64 characters.
     */
    public String makeScriptString(String szData, String szPrefix)
    {
        return makeScriptString(szData, szPrefix, 64);
    }

    /**
     * Writes szPrefix and a fixed fragment, then each chunk of szData preceded by szPrefix and
     * wrapped in fixed fragments; 150 characters split by 64 give chunks 0-64, 64-128 and 128-150.
     * nSplitCount must be positive, since zero throws ArithmeticException.
     */
    public String makeScriptString(String szData, String szPrefix,
        int nSplitCount)
    {
        int nDataLen = szData.length();
        int nQuotient = nDataLen / nSplitCount;
        int nRemain = nDataLen % nSplitCount;
        int nIdx = 0;
        StringBuffer sb = new StringBuffer();

        sb.append(szPrefix);
        sb.append(decryptString(key & 0x3ee, 36, cipherTable[84]));

        for (nIdx = 0; nIdx < nQuotient; nIdx++)
        {
            sb.append(szPrefix);
            sb.append(decryptString(key & 0x3c6, cipherTable[202], -cipherTable[12])
                + szData.substring(nIdx * nSplitCount, (nIdx + 1) * nSplitCount)
                + decryptString(151, cipherTable[202], cipherTable[106]));
        }

        // The leftover characters form a final, shorter chunk.
        if (nRemain != 0)
        {
            sb.append(szPrefix);
            sb.append(decryptString(key & 0x3c6, cipherTable[202], -cipherTable[12])
                + szData.substring(nIdx * nSplitCount)
                + decryptString(151, cipherTable[202], cipherTable[106]));
        }
        return sb.toString();
    }

    /**
     * Converts separated name/value lines into form data with URL-encoded values.
     * 
     * @param szData
     * @return
     */
    public String makeFileToFormData(String szData)
    {
        // The pair terminator and the name/value separator come from the same masked offset but
        // different seeds.
        int nEndPair = key & 0x3ee;
        String szEndPair = decryptString(nEndPair, nEndPair & 0x7c, cipherTable[16]);
        int nSepPair = key & 0x3ee;
        String szSepPair = decryptString(nSepPair, nSepPair & 0x7c, cipherTable[84]);
        // Line delimiters come from a system property whose name is built here; each character of
        // its value separates pairs.
        String delimiters = System.getProperty(decryptString(117, -cipherTable[64], 76));

        StringTokenizer tok = new StringTokenizer(szData, delimiters);
        StringBuffer sbFormData = new StringBuffer();
        while (tok.hasMoreElements())
        {

            String pair = tok.nextToken();
            String pairName;
            String pairValue;
            // Only the first separator splits name from value, so later separators stay in the
            // value and are URL-encoded with it.
            int idSep = pair.indexOf(szSepPair);
            if (idSep == -1)
            { // Name only
                pairName = pair;
                pairValue = "";
            }
            else
            {
                pairName = pair.substring(0, idSep);
                // The single-argument URLEncoder.encode uses the platform default charset; the
                // name is appended without encoding.
                pairValue = URLEncoder.encode(pair.substring(idSep + 1));
            }
            sbFormData.append(pairName);
            sbFormData.append(szSepPair);
            sbFormData.append(pairValue);
            sbFormData.append(szEndPair);
        }

        String result = sbFormData.toString();
        int len = result.length();
        // Drops one trailing character, which the last loop pass appended as the pair terminator.
        if (len > 1)
        { // remove last end pair character
            result = result.substring(0, len - 1);
        }
        return result;
    }

    // Decodes an obfuscated string from the cipher table
    private static String decryptString(int offset, int lengthBase, int seed)
    {
        // The first character is seed + 32, and each following character adds table[index] + 12 to
        // the running value, with index starting at 174 - offset and rising by one each step.
        int value = seed + 32;
        int index = 173 - offset;
        // The result has 41 - lengthBase characters, so lengthBase 40 gives one character and 39
        // gives two; lengthBase above 40 makes the array size negative and throws.
        int last = 41 - lengthBase - 1;
        byte[] table = cipherTable;
        byte[] ret = new byte[last + 1];

        for (int idx = 0;; idx++)
        {
            index++;
            // Only the low 8 bits of the growing sum are stored, and new String(ret, 0) makes each
            // char equal to its byte & 0xFF.
            ret[idx] = (byte) value;
            if (idx == last)
                return new String(ret, 0);
            // Table indices up to 173 - offset + last are read, so offset and lengthBase must keep
            // that window inside cipherTable or the read throws ArrayIndexOutOfBoundsException.
            value = value + table[index] + 12;
        }
    }
}
