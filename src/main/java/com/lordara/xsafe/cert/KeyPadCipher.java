/*
 * Turns a value that arrives encrypted from a keypad into plaintext, picking the key source and
 * input format by mode. decryptByMode handles each case. MODE_SPINPAD takes Base64 input and the
 * key from SPinPadUtil. MODE_NFILTER takes hex input and a key derived from NFilterXSafePublicKey.
 * MODE_MTRANSKEY takes hex input and a password-based key built from a random key. MODE_EVERSAFE
 * takes Base64 input that contains a length-prefixed plaintext. MODE_EXTRUS is delegated to
 * ExtrusXSafeKey. Algorithm names and message strings are rebuilt at runtime by decodeString from
 * encodedTable and seed, so those three must change only together. Most failures surface as
 * INIXSAFEException, and decrypted byte buffers are zeroed after being copied into the result.
 */
package com.lordara.xsafe.cert;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.util.Base64Util;
import com.lordara.xsafe.util.EverSafeXSafeKey;
import com.lordara.xsafe.util.ExtrusXSafeKey;
import com.lordara.xsafe.util.MTransKeyXSafeRandomKey;
import com.lordara.xsafe.util.NFilterXSafePublicKey;
import com.lordara.xsafe.util.SPinPadUtil;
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

public class KeyPadCipher
{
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
   * Parameters for the password-based key derivation in decryptWithRandomKey. keyLength is given
   * in bits, so 128 yields a 16-byte key.
   */
  private static int iterationCount = 1024;
  private static byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  private static int keyLength = 128;
  /**
   * Passed as the second argument of Symmetric_decrypt in decryptWithRandomKey. In the other
   * modes, that slot receives the key bytes again.
   */
  private static byte[] keyBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  
  public static char[] getDecryptedCharP8Ext(String encValue, int mode) throws INIXSAFEException
  {
    return decryptByMode(encValue, mode); 
  }
  
  /**
   * Any mode not listed here, including MODE_NONE, MODE_FINGERPRINT, MODE_CARD_NFC and
   * MODE_SMARTSIGN, returns encValue's characters unchanged. A null encValue then throws
   * NullPointerException.
   */
  static char[] decryptByMode(String encValue, int mode) throws INIXSAFEException
  {
      if (mode == MODE_SPINPAD)
      { 
        return decryptBase64WithKey(SPinPadUtil.getKey(), encValue);
     }
      else if (mode == MODE_NFILTER)
      {
            return decryptWithDerivedKey(encValue);        
      }
      else if (mode == MODE_MTRANSKEY)
      { 
        return decryptWithRandomKey(encValue);
      }
      else if (mode == MODE_EVERSAFE)
      {
        return decryptWithEverSafeKey(encValue);
      }
      else if (mode == MODE_EXTRUS)
      {
        return ExtrusXSafeKey.getDecryptedForExtrus(encValue);
      }      
      else
      {
        return encValue.toCharArray();
      }
  }
  
  private static char[] decryptWithDerivedKey(String encValue) throws INIXSAFEException
  {
      try
      {
        // The key is derived again on every call from the current public key; nothing is cached.
        String derivedKey = getDerivedKey();
        INICipher cipher = new INICipher();
        byte[] temp = cipher.Symmetric_decrypt(derivedKey.getBytes(), derivedKey.getBytes(), decodeString(32 - 3, 237 - 118, 136 - 119), hexToBytes(encValue));
        // Each byte is cast to char with sign extension, so bytes 0x00 to 0x7F map to the same
        // characters while higher bytes land in U+FF80 to U+FFFF.
        char[] byte2Char = new char[temp.length];
        for(int i = 0; i < temp.length; i++) 
        {
          byte2Char[i] = ((char)temp[i]);
          temp[i] = 0;
        }
        
        return byte2Char;
      }
      catch (Exception e)
      {
        // Any failure, including bad hex or a wrong key, is reported with the same fixed code and
        // message, and the original exception is kept as the cause.
        throw wrapException(e);
      }
      
  }
    
  private static char[] decryptWithRandomKey(String encValue) throws INIXSAFEException
  {
    try
    {
      String secureRandomKey = MTransKeyXSafeRandomKey.getSecureRandomKey();
      // Round-trips the key through the platform default charset before it is used as the password
      // characters.
      char[] passArray = new String(secureRandomKey.getBytes()).toCharArray();
      PBEKeySpec spec = new PBEKeySpec(passArray, salt, iterationCount, keyLength);
      SecretKey pbeKey = SecretKeyFactory.getInstance(decodeString(seed & 47, seed & 1000, 175 - 143)).generateSecret(spec);
      
      byte[] pbeKeyBytes = pbeKey.getEncoded();
      // Re-wraps the derived key bytes under a second algorithm name, so the cipher receives a key
      // of that type rather than the password-based key type.
      SecretKey keySpec = SecretKeyFactory.getInstance(decodeString(seed & 125, 173, 22 + 13)).generateSecret(new SecretKeySpec(pbeKeyBytes, decodeString(seed & 125, 173, 22 + 13)));
      byte[] decrypted = new INICipher().Symmetric_decrypt(keySpec, keyBytes, decodeString(seed & 47, (seed & 47) | 176, 35), hexToBytes(encValue));
      // Counts the non-zero bytes, and the copy below takes that many bytes from the start. This
      // assumes zero bytes appear only as trailing padding. For example, {0x61, 0x62, 0, 0} gives
      // the count 2 and the result "ab".
      int noPadCount = 0;
      for (int i = 0; i < decrypted.length; i++) 
      {
        if (decrypted[i] != 0) {
          noPadCount++;
        }
      }
      
      char[] byte2Char = new char[noPadCount];
      for(int i = 0; i < noPadCount; i++) 
      {
        byte2Char[i] = ((char)decrypted[i]);
        decrypted[i] = 0;
      }
      
      return byte2Char;
    }
    catch (Exception e)
    {
      throw wrapException(e);
    }
    
  }

  
  private static char[] decryptWithEverSafeKey(String encValue) throws INIXSAFEException
  {
    try
    {
     INICipher cipher = new INICipher();
     // Both the key and the input are Base64, and the first 4 decoded input bytes are skipped
     // before decryption. Input shorter than 4 bytes makes the array size negative, and that
     // exception is wrapped.
     byte[] everSafeKey = Base64Util.decode(EverSafeXSafeKey.getKey().getBytes());
     byte[] encBytes = Base64Util.decode(encValue.getBytes());
     byte[] cipherText = new byte[encBytes.length -  4];
     System.arraycopy(encBytes, 4, cipherText, 0, cipherText.length);
     byte[] plainData = cipher.Symmetric_decrypt(everSafeKey, everSafeKey, decodeString(20 - 9, 150 - 78, 13 + 22), cipherText);
     // Plaintext bytes 4 and 5 hold the value's length, big-endian, and the value starts at byte
     // 6. For example, 0x00 and 0x05 copy the 5 bytes at indexes 6 to 10. Plaintext shorter than 6
     // plus that length throws an index exception, which is wrapped.
     int encDataLength = ((plainData[4] & 0xFF) << 8) | (plainData[5] & 0xFF); 
     char[] byte2Char = new char[encDataLength];
     for(int i = 0; i < byte2Char.length; i++) 
     {
       byte2Char[i] = ((char)plainData[i + 6]);
       plainData[i + 6] = 0;
     }    
    return byte2Char;
    }
      catch (Exception e)
      {
        throw wrapException(e);
      }
      
  }
  
  private static char[] decryptBase64WithKey(String key, String cipherText) throws INIXSAFEException
  {
    byte[] encBytes;
    try
    {  
      encBytes = Base64Util.decode(cipherText.getBytes());
    }
    catch (IOException  ioe) 
    {
      IniSafeLog.error(ioe.getMessage());
      // A Base64 decoding failure is logged and reported before the key is even checked.
      throw new INIXSAFEException(decodeString(seed & 45, 49, seed & 115), decodeString(seed & 125, 52, 4));
    }
    // A null or empty key skips decryption and falls through to the final throw.
    if (key != null && !"".equals(key)) 
    {
      try
      {
        INICipher cipher = new INICipher();
        byte[] temp = cipher.Symmetric_decrypt(key.getBytes(), key.getBytes(), decodeString(32 - 3, 237 - 118, 136 - 119), encBytes);
        char[] byte2Char = new char[temp.length];
        for(int i = 0; i < temp.length; i++) 
        {
          byte2Char[i] = ((char)temp[i]);
          temp[i] = 0;
        }
      
        return byte2Char;
      }
      catch (NoSuchAlgorithmException  e)
      {
        throw new INIXSAFEException(decodeString(seed & 45, 117, 17), decodeString(seed & 125, 77, 4));
      }  
      catch (NoSuchPaddingException e) 
      {
        throw new INIXSAFEException(decodeString(encodedTable[2], 0, -11528), decodeString(seed & 125, 77, 4));
      }
      catch (NoSuchProviderException  e)
      {
        throw new INIXSAFEException(decodeString(seed & 45, 231, 64));
      }
      catch (InvalidKeyException e) 
      {
        throw new INIXSAFEException(decodeString(seed & 119, (seed & 119) | 8, -14488), decodeString(seed & 125, encodedTable[0], seed & 5));
      }
      catch (BadPaddingException e) 
      {
        throw new INIXSAFEException(decodeString(19, 92, -14488), decodeString(seed & 125, encodedTable[0], seed & 5));
      }
      catch (IllegalStateException e) 
      {
        throw new INIXSAFEException(decodeString(19, 92, -14488), decodeString(seed & 125, encodedTable[0], seed & 5));
      }
      catch (Exception e) 
      {
        // Unlisted failures keep the original exception's message but are given a fixed code.
        throw new INIXSAFEException(e.getMessage(), decodeString(seed & 125, 139, 1));
      }
    }
    throw new INIXSAFEException(decodeString(seed & 43, 21, 27), decodeString(seed & 125, 98, 3));
  }
  

  /**
   * XORs the default-charset bytes of two strings over the length of the shorter one. For example,
   * "ab" XOR "a" gives {0x00}.
   */
  private static byte[] xorBytes(String first, String second)
  {
    byte[] bytes1 = first.getBytes();
    byte[] bytes2 = second.getBytes();
    byte[] resultBytes = new byte[bytes1.length > bytes2.length ? bytes2.length : bytes1.length]; 
    for (int i = 0; (i < bytes1.length) && (i < bytes2.length); i++)
    {
      int xor = bytes1[i] ^ bytes2[i];
      resultBytes[i] = ((byte)xor);
      new StringBuilder().append(decodeString(39 + -8, 212, 1 + -1)).append(Integer.toHexString(0xFF & bytes1[i]));
      new StringBuilder().append(decodeString(39 + -8, 212, 1 + -1)).append(Integer.toHexString(0xFF & bytes2[i]));
      new StringBuilder().append(decodeString(39 + -8, 212, 1 + -1)).append(Integer.toHexString(0xFF & resultBytes[i]));
    }
    return resultBytes;
  }
  
  /**
   * The result has the length of the longer input, but only the shorter length is combined, so the
   * remaining bytes stay zero. For example, {0x0F, 0xFF} AND {0x3C} gives {0x0C, 0x00}. orBytes
   * follows the same rule.
   */
  private static byte[] andBytes(byte[] bytes1, byte[] bytes2)
  {
    byte[] resultBytes = new byte[bytes1.length < bytes2.length ? bytes2.length : bytes1.length]; 
    for (int i = 0; (i < bytes1.length) && (i < bytes2.length); i++)
    {
      resultBytes[i] = ((byte)(bytes1[i] & bytes2[i]));
    }
    return resultBytes;
  }
  
  private static byte[] orBytes(byte[] bytes1, byte[] bytes2)
  {
    byte[] resultBytes = new byte[bytes1.length < bytes2.length ? bytes2.length : bytes1.length]; 
    for (int i = 0; (i < bytes1.length) && (i < bytes2.length); i++)
    {
      resultBytes[i] = ((byte)(bytes1[i] | bytes2[i]));
    }
    return resultBytes;
  }
  
  
  private static String hashBytesToHex(byte[] data) throws Exception
  {
    try 
    {
      
      MessageDigest md = MessageDigest.getInstance(decodeString(38 + -9, 94 - 20, 38 + -9));
      md.update(data);
      byte[] raw = md.digest();
      
      
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < raw.length; i++)
      {
        // Adding 256 forces three hex digits, and dropping the first digit keeps two with a
        // leading zero. For example, 0x0A becomes 266, then "10a", then "0a".
        buf.append(Integer.toString((raw[i] & 0xFF) + 256, 16).substring(1));
      }
      
      return buf.toString();
    }
    catch (NoSuchAlgorithmException  e) 
    {
      throw e;
    }
  }
  
  private static String hashStringToHex(String text) throws Exception
  {
    try 
    {
      
      MessageDigest md = MessageDigest.getInstance(decodeString(38 + -9, 94 - 20, 38 + -9));
      // Identical to hashBytesToHex except that it hashes the string's default-charset bytes.
      md.update(text.getBytes());
      byte[] raw = md.digest();
      
      
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < raw.length; i++)
      {
        buf.append(Integer.toString((raw[i] & 0xFF) + 256, 16).substring(1));
      }
      
      return buf.toString();
    }
    catch (NoSuchAlgorithmException  e) 
    {
      throw e;
    }
  }
  
  
  private static byte[] buildKeyMaterial(String keyText)  throws Exception
  {
      // Splits the first 72 characters into nine 8-character parts; a shorter keyText throws
      // StringIndexOutOfBoundsException. Parts 0 and 1 are ANDed, 2 and 3 are ANDed, 4 and 5 are
      // ORed, and 6 and 7 are ORed.
      String remaining = keyText;
      String[] parts = new String[9];
      for (int i = 0; i < parts.length; i++)
      {
          parts[i] = remaining.substring(0, 8);
          remaining = remaining.substring(8);
      }
      
      
      byte[] tmp0 = null;
      byte[] tmp2 = null;
      byte[] tmp4 = null;
      byte[] tmp6 = null;
      for (int l = 0; l < parts.length; l++)
      {
        switch (l)
        {
        case 0: 
          tmp0 = andBytes(parts[l].getBytes(), parts[(l + 1)].getBytes());
          break;
        case 2: 
          tmp2 = andBytes(parts[l].getBytes(), parts[(l + 1)].getBytes());
          break;
        case 4: 
          tmp4 = orBytes(parts[l].getBytes(), parts[(l + 1)].getBytes());
          break;
        case 6: 
          tmp6 = orBytes(parts[l].getBytes(), parts[(l + 1)].getBytes());
        }
      }
      
     
      // The two AND results are ANDed, the two OR results are ORed, and those two are XORed. Each
      // step works on at most 8 bytes.
      byte[] tmpAndValue = andBytes(tmp0, tmp2);     
      byte[] tmpOrValue =orBytes(tmp4, tmp6);

      byte[] xorValue = xorBytes(new String(tmpAndValue), new String(tmpOrValue));

      // Returns the default-charset bytes of the hex digest text, not the raw digest.
      return hashBytesToHex(xorValue).getBytes();
  }


  private static byte[] deriveKeyBytes(String keyText) throws Exception
  {
    // The XOR runs only over the shorter of the hex digest text and keyText, so the result is
    // never longer than the digest's hex length.
    return xorBytes(hashStringToHex(keyText), keyText);
  }
  
  private static String getDerivedKey() throws Exception
   {
     // The derivation depends only on the public key text and the fixed seed text, so equal public
     // keys always yield the same key string.
     String strNFPublicKey = NFilterXSafePublicKey.getPublicKey();
     String strDerivedKey = new String(deriveKeyBytes(strNFPublicKey));
     String strNFKeyMaterial = new String(buildKeyMaterial(strNFPublicKey));
     
     String strSeed = getSeedText();
     byte[] bSeed = strSeed.getBytes();
     
     byte[] bNFKeyMaterial = xorBytes(strDerivedKey, strNFKeyMaterial);
     byte[] bXor = xorBytes(new String(bSeed), new String(bNFKeyMaterial));
     // The final key is the hex digest text of seed XOR (derived bytes XOR key material), with
     // every XOR truncated to its shorter input.
     return hashBytesToHex(bXor);
  }

   private static String getSeedText() 
   {
     String s = decodeString(0, 170, 9);
     return s;
  }
   
    private static byte[] hexToBytes(String hex)
    {
      // Null or empty input returns null, and the caller then fails inside the decryption.
      if ((hex == null) || (hex.length() == 0)) 
      {
        return null;
      }
      
      // Reads two hex digits per byte and ignores a trailing odd digit. For example, "0aff" gives
      // {0x0A, (byte) 0xFF}. A non-hex digit throws NumberFormatException.
      byte[] bytes = new byte[hex.length() / 2];
      for (int i = 0; i < bytes.length; i++) 
      {
        bytes[i] = ((byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16));
      }
      
      return bytes;
    }

    
    /**
     * Keeps e as the cause but replaces any specific detail with one fixed code and message.
     */
    private static INIXSAFEException wrapException(Exception e)
    {
      INIXSAFEException wrapped = new INIXSAFEException(e);
      wrapped.setErrorCode(decodeString(seed & 125, (seed & 125) | 67, ((seed & 125) | 67) & 0x3));
      wrapped.setErrorMessage(decodeString(9, 9 + 203, seed & 127));
      return wrapped;
    }
    
      
    
    static String[] decryptPair(String enValue, String enReValue, boolean isEncrypted)
      throws INIXSAFEException
    {
      // When isEncrypted is false, both inputs are returned unchanged.
      String[] retArray = { enValue, enReValue };
      if (isEncrypted) 
      {
        try
        {
          
          String derivedKey = getDerivedKey();
          // One derived key serves both values. enReValue is decrypted only when it is non-null,
          // and any failure wraps the whole call, so no half-decrypted pair is returned.
          retArray[0] = decryptHexWithKey(derivedKey, enValue);
          
          if (enReValue != null)
          {
            retArray[1] = decryptHexWithKey(derivedKey, enReValue);
          }
        }
        catch (Exception e)
        {
          throw wrapException(e);
        }
      }
      return retArray;
    }
    
    
    /**
     * Single-value form of decryptPair with the same key and the same error wrapping.
     */
    static String decryptIfNeeded(String encValue, boolean isEncrypted)
      throws INIXSAFEException
    {
      if (isEncrypted) 
      {
        try
        {
          String derivedKey = getDerivedKey();
          return decryptHexWithKey(derivedKey, encValue);
        }
        catch (Exception e)
        {
          throw wrapException(e);
        }
      }
          return encValue;
    }
            
    private static String decryptHexWithKey(String key, String encryptedText) throws Exception
    {
      // Uses the key string's bytes directly as the raw key. Passing only an algorithm name to
      // Cipher.getInstance leaves mode and padding to the provider's defaults for that name.
      SecretKey secretKey = new SecretKeySpec(key.getBytes(), decodeString(32 - 3, 237 - 118, 136 - 119));
      Cipher cipher = Cipher.getInstance(decodeString(32 - 3, 237 - 118, 136 - 119));
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
      byte[] byteCipherText = cipher.doFinal(hexToBytes(encryptedText));
      // Decodes the plaintext with the platform default charset.
      return new String(byteCipherText);
    }
          
    /**
     * Source data for every string that decodeString rebuilds. Each call reads a run of entries
     * starting at 235 minus tableOffset, so editing, inserting or removing an entry changes every
     * string whose run covers it.
     */
    private static final short[] encodedTable = {80, -7, 13, -25, -912, -907, -917, -897, -905, -911, -923, 17256, -18994, 12372, 364, -15466, 14970, -16790, 14028, -125, 3167, -938, -20696, -915, -899, -905, -875, -956, -902, -945, -913, -918, -895, -923, -828, 16730, -4070, -498, -15802, 16285, -7377, -938, -11610, 14766, -5074, -896, -910, -909, -889, -930, -909, -911, -890, -941, -943, -879, -927, -913, -910, -915, -915, -903, -896, -910, -909, -906, -909, -908, -916, -956, -865, -954, -864, -909, -954, -911, -866, -954, -864, -905, -915, -908, -909, -959, -864, -913, -904, -960, -858, -919, -908, -953, -862, -911, -957, -867, -909, -910, -911, -896, -919, -903, -912, -890, -947, -928, -921, -898, -878, -947, -898, -912, -894, -899, -903, -894, -914, -924, -914, -924, -859, 14150, 5342, -4186, -4986, -314, -15466, 12372, 364, -15466, 14970, -16790, 14028, -125, 3167, -938, -20696, -907, -910, -910, -907, -910, -917, 2383, 785, -20370, 10602, 3318, -1974, 3682, -20178, 13581, 4399, -938, -20696, -906, -910, -910, -906, -910, -911, -901, -895, -896, -910, -909, -889, -930, -909, -911, -890, -943, -905, -902, -926, -880, -937, -927, -913, -910, -915, -915, -903, -906, -910, -916, -941, -928, -896, -863, -908, -890, 18302, -7630, 5789, -5173, -15838, 14766, -5074, -1470, 3018, -67, 3167, -938, -20696, 2383, 785, -20370, 11246, -13066, 13581, 4399, -938, -20696, -936, -930, 20697, -7920, -15418, 12170, 6986, -11186, -11610, 18554, -5438, -123, 3167, -938, -20696, -904, -948, -917, -901, -910, -875, 6769, -20101, 14150, 5342, -4186, -4986, -314, -15466, 12372, 364, -15466, 14970, -16790, 14028, -125, 3167, -938, -20696};
    
    /**
     * Masked with different constants inside decodeString's arguments to form lengths, offsets and
     * first characters. Changing it changes those arguments and therefore the rebuilt strings.
     */
    private static int seed = 158;
  
    // Rebuilds an obfuscated string: the first char is firstChar + 48, each
    // following char is the previous value minus the next table entry minus 910.
    private static String decodeString(int lengthOffset, int tableOffset, int firstChar)
    {
      short[] table = encodedTable;
      // The output length is 32 minus lengthOffset, and a result of n characters reads n minus 1
      // table entries. For example, tableOffset 235 with lengthOffset 30 gives 2 characters and
      // reads only table[0]. Arguments must keep every index inside the table.
      char[] result = new char[32 - lengthOffset];
      int last = result.length - 1;
      int tableIndex = 235 - tableOffset;
      int value = firstChar + 48;
      int currentIndex = 0;
      
      while (true)
      {
        result[currentIndex] = (char) value;
        if (currentIndex == last)
        {
          return new String(result);
        }
        currentIndex++;
        value = value - table[tableIndex] - 910;
        tableIndex++;
      }
    }
     

}
