/*
 * Decrypts values typed on several secure on-screen keypads, plus protocol strings that a keypad
 * encrypted. decryptByMode picks a routine by mode number. Each routine gets its key from a
 * matching key holder, decrypts through INICipher or JCE, copies the bytes into a char array and
 * zeroes the byte buffer. The nFilter path and the three package-level string helpers all use the
 * key that deriveSessionKey builds from the nFilter public key by hashing and bitwise mixing.
 * Every literal, such as algorithm names and error codes, comes from decodeString over
 * encodedTable; the static fields are only read.
 */
package com.lordara.xsafe.iniplugin;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.util.Base64Util;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.cert.INIXSAFEProtocolException;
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

public class KeyPadCipher {

	/**
	 * Only modes 1 to 5 pick a decryption routine in decryptByMode.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_NFILTER = 1;
	public static final int MODE_SPINPAD = 2;
	public static final int MODE_MTRANSKEY = 3;
	public static final int MODE_EVERSAFE = 4;
	public static final int MODE_EXTRUS = 5;
	
	/**
	 * Modes 100 to 102 have no branch in decryptByMode, so input in these modes comes back
	 * unchanged, as it does for MODE_NONE.
	 */
	public static final int MODE_FINGERPRINT = 100;
	public static final int MODE_CARD_NFC = 101;
	public static final int MODE_SMARTSIGN = 102;

	// MTransKey 복호화를 위한 준비
	private static int iterations = 1024;	// 암호화시 Iteration Count 값
	// Salt 값
	private static byte[] salt = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
								  0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/**
	 * Used with iterations and salt as the PBEKeySpec parameters in decryptWithDerivedKey;
	 * changing any of the three changes the derived key.
	 */
	private static int keyLength = 128;				// 사용할 키의 길이 (비트 단위)

	// MTransKey 복호화에 사용할 IV
	private static byte[] iv = { 'M', 'o', 'b', 'i', 'l', 'e', 'T', 'r',
							'a', 'n', 's', 'K', 'e', 'y', '1', '0' };

	/**
	 * 키패드 추가키의 종류 및 복호화 방법에 따라 복호화 수행
	 * 
	 * @param message 암호화 데이터
	 * @param keypadMode 키패드 추가키 종류에 대한 키패드 모드값
	 * @return 복호화된 데이터
	 * @throws INIXSAFEException 복호화 오류시 throw
	 */
	static char[] decryptByMode(String message, int keypadMode) throws INIXSAFEException {
		// 복호화
		if (keypadMode == MODE_SPINPAD) {
			// The SPinPad input is Base64, not hex; decryptWithKeyAndData decodes it itself.
			return decryptWithKeyAndData(SPinPadUtil.getKey(), message);
			
		} else if (keypadMode == MODE_NFILTER) {
			return decryptWithSessionKey(message);
			
		} else if (keypadMode == MODE_MTRANSKEY) {
			return decryptWithDerivedKey(message);
			
		} else if (keypadMode == MODE_EVERSAFE){
			return decryptWithEverSafe(message);
		} else if (keypadMode == MODE_EXTRUS){
			return ExtrusXSafeKey.getDecryptedForExtrus(message);
		}
		
		// Any mode without a branch, including unknown numbers, falls through to here and returns
		// the message as plain characters.
		return message.toCharArray();
	}

	
	/**
	 * nFilter 복호화
	 * @param message hex 문자열로 된 암호화 데이터
	 * @return 복호화된 데이터
	 * @throws INIXSAFEException 복호화 오류시 throw
	 */
	private static char[] decryptWithSessionKey(String message) throws INIXSAFEException {
		// Every failure, including bad hex, is wrapped by toCipherException with one fixed code
		// and message.
		try {
			// 복호화 Key
			String sessionKey = deriveSessionKey();
			
			// 복호화 수행
			INICipher cipher = new INICipher();
			// The session key string's bytes serve as both key and IV, and the message must be a
			// hex string.
			byte[] decryptedMsg = 
				cipher.Symmetric_decrypt(sessionKey.getBytes(), sessionKey.getBytes(), decodeString(-11545, 29, 119), hexToBytes(message));

			// char 형태로 복사
			char[] decmsg = new char[decryptedMsg.length];
			for (int i = 0; i < decmsg.length; i++) {
				// Casting a byte to char sign-extends, so only bytes 0 to 127 keep their value;
				// for example byte -1 becomes 0xFFFF.
				decmsg[i] = (char) decryptedMsg[i];
				decryptedMsg[i] = 0;
			}

			return decmsg;

		} catch (Exception e) {
			throw toCipherException(e);
		}
	}

	
	private static char[] decryptWithDerivedKey(String message) throws INIXSAFEException {
		try {
			// 복호화 Key
			String sessionKey = MTransKeyXSafeRandomKey.getSecureRandomKey();
			
			// Mobile MTransKey
			char[] charKey = new String(sessionKey.getBytes()).toCharArray();

			// Two-step key build: a PBE factory stretches the random key, then the encoded bytes
			// are wrapped again under a second algorithm name before decryption.
			SecretKeyFactory keyFact = 
					SecretKeyFactory.getInstance(decodeString(-11560, 14, 136));
			
			PBEKeySpec keySpec = new PBEKeySpec(charKey, salt, iterations, keyLength);
			SecretKey key = keyFact.generateSecret(keySpec);
			// 파생된 키의 바이트로 복호화용 키를 다시 생성
			byte[] realKey = key.getEncoded();
			SecretKeyFactory factory = 
									SecretKeyFactory.getInstance(decodeString(-11563, 28, 173));
			SecretKey secret = factory.generateSecret(new SecretKeySpec(realKey,
					decodeString(-11563, 28, 173)));
			
			// 복호화 수행
			INICipher cipher = new INICipher();
			byte[] decryptedMsg = 
				cipher.Symmetric_decrypt(secret, iv, decodeString(-11563, 14, 190), hexToBytes(message));

			// Counts nonzero bytes and keeps that many from the start, which matches the plaintext
			// only when zero bytes appear only as trailing fill.
			int nnzlength = 0;
			for (int i = 0; i < decryptedMsg.length; i++) {
				if(decryptedMsg[i] != 0) nnzlength++;
			}
			// char 형태로 복사
			char[] decmsg = new char[nnzlength];
			for (int i = 0; i < decmsg.length; i++) {
				decmsg[i] = (char) decryptedMsg[i];
				decryptedMsg[i] = 0;
			}
			return decmsg;

		} catch (Exception e) {
			throw toCipherException(e);
		}
	}
	

	private static char[] decryptWithEverSafe(String message) throws INIXSAFEException {
		try {
			INICipher cipher = new INICipher();
	        // The EverSafe key is stored Base64-encoded; its decoded bytes act as both key and IV.
	        byte[] clearKey = Base64Util.decode(EverSafeXSafeKey.getKey().getBytes());
	        
	        // 앞 4바이트 제거
	        byte[] temp = Base64Util.decode(message.getBytes());
	        // A decoded message shorter than 4 bytes gives a negative array size; the catch below
	        // turns that into the usual cipher exception.
	        byte[] payload = new byte[temp.length-4];
	        System.arraycopy(temp, 4, payload, 0, payload.length);
	        
	        temp = cipher.Symmetric_decrypt(clearKey, clearKey, decodeString(-11563, 11, 72), payload);
	        
	        // 4, 5번째 바이트의 길이만큼 6번째 바이트부터 char 형태로 복사
	        int nnzlength = ((temp[4] & 0xFF) << 8) | (temp[5] & 0xFF);
	        char[] decmsg = new char[nnzlength];
	        for (int i = 0; i < decmsg.length; i++) {
				decmsg[i] = (char) temp[i+6];
				temp[i+6] = 0;
			}
	        
	        return decmsg;
	        
		} catch (Exception e) {
			throw toCipherException(e);
		}
	}

	
	/**
	 * spinPad 복호화
	 * @param seed 복호화 키
	 * @param encryptedMessage Base64로 인코딩된 암호화 데이터
	 * @return 복호화된 데이터
	 * @throws INIXSAFEException 복호화 오류시 throw
	 */
	private static char[] decryptWithKeyAndData(String seed, String encryptedMessage)
			throws INIXSAFEException {
	
		// Decoding comes before the key check, so malformed Base64 is reported even when no seed
		// is set.
		byte[] msg ;
		try {
			msg = Base64Util.decode(encryptedMessage.getBytes());
		} catch (IOException e) {
            IniSafeLog.error(e.getMessage());
            // The seed check follows the decoding, and its error code comes from seedValue shifts:
            // 42 >>> 2 = 10 and 42 >>> 1 = 21.
            throw new INIXSAFEException(decodeString(-11546, 12, 49), decodeString(-11532, 28, 52));
		}
		// 키정보가 없는 경우 예외 발생
		if(seed == null || "".equals(seed)) throw new INIXSAFEException(decodeString(-11555, seedValue >>> 2, seedValue >>> 1), decodeString(-11531, 28, 98));

		try {
			INICipher cipher = new INICipher();
			byte[] decryptedMsg =
						cipher.Symmetric_decrypt(seed.getBytes(), seed.getBytes(), decodeString(-11545, 29, 119), msg);
			
			// CharArray로 변환
			char[] decmsg = new char[decryptedMsg.length];
			for (int i = 0; i < decmsg.length; i++) {
				decmsg[i] = (char) decryptedMsg[i];
				decryptedMsg[i] = 0;
			}

			return decmsg;
			
		} catch (NoSuchAlgorithmException e) {
			throw new INIXSAFEException(decodeString(-11545, 12, 117), decodeString(-11532, 28, 77));
		} catch (NoSuchPaddingException e) {
			throw new INIXSAFEException(decodeString(0, 13, 0), decodeString(-11532, 28, 77));
		} catch (NoSuchProviderException e) {
			throw new INIXSAFEException(decodeString(-11592, 12, 231));
		} catch (InvalidKeyException e) {
			throw new INIXSAFEException(decodeString(2960, 22, 30), decodeString(-11532, 28, 80));
		} catch (BadPaddingException e) {
			throw new INIXSAFEException(decodeString(2960, 19, 92), decodeString(-11532, 28, 80));
		} catch (IllegalStateException e) {
			throw new INIXSAFEException(decodeString(2960, 19, 92), decodeString(-11532, 28, 80));
		} catch (Exception e) {
			throw new INIXSAFEException(e.getMessage(), decodeString(-11529, 28, 139));
		}
	}

	
	/**
	 * 두개의 String을 XOR하여 byte array 리턴
	 */
	private static byte[] xorStrings(String a, String b) {
		// Both strings are encoded with the platform default charset, and the result has the
		// length of the shorter byte array.
		byte[] b1 = a.getBytes();
		byte[] b2 = b.getBytes();
		int length = b1.length > b2.length ? b2.length : b1.length;
		byte[] out = new byte[length];
		for (int i = 0; i < b1.length && i < b2.length; i++) {
			out[i] = (byte) (b1[i] ^ b2[i]);

			new StringBuilder().append(decodeString(-11528, 31, 212)).append(Integer.toHexString(b1[i] & 0xff));
			new StringBuilder().append(decodeString(-11528, 31, 212)).append(Integer.toHexString(b2[i] & 0xff));
			new StringBuilder().append(decodeString(-11528, 31, 212)).append(Integer.toHexString(out[i] & 0xff));
		}

		return out;
	}

	/**
	 * 두개의 byte array를 AND하여 return
	 */
	private static byte[] andBytes(byte[] b1, byte[] b2) {
		// The result has the length of the longer array, but only positions both inputs share are
		// filled.
		int length = b1.length < b2.length ? b2.length : b1.length;
		byte[] out = new byte[length];
		for (int i = 0; i < b1.length && i < b2.length; i++) {
			out[i] = (byte) (b1[i] & b2[i]);
		}

		return out;
	}

	/**
	 * 두개의 byte array를 OR하여 리턴
	 */
	private static byte[] orBytes(byte[] b1, byte[] b2) {
		int length = b1.length < b2.length ? b2.length : b1.length;
		byte[] out = new byte[length];
		for (int i = 0; i < b1.length && i < b2.length; i++) {
			out[i] = (byte) (b1[i] | b2[i]);
		}

		return out;
	}

	/**
	 * byte array의 hash 값을 구하고 hex 문자열로 변환
	 * @param value 해시할 값
	 * @return 변환된 hex string
	 */
	private static String digestHex(byte[] value) throws Exception {
		// Each digest byte becomes two hex digits: 0x0A gives 10 + 256 = 266, which is "10a" in
		// base 16, and substring(1) leaves "0a".
		String digestHex = "";
		try {
			MessageDigest md = MessageDigest.getInstance(decodeString(-11557, 29, 74));
			md.update(value);
			byte[] byteData = md.digest();

			// hex형태로 변환해서 리턴해줌
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));
			}

			digestHex = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw e;
		}

		return digestHex;
	}

	/**
	 * 문자의 hash 값을 구하고 hex 문자열로 변환
	 * @param value 해시할 값
	 * @return 변환된 hex string
	 */
	private static String digestHex(String value) throws Exception {
		String digestHex = "";
		try {
			// Same as the byte[] overload except that the string is first encoded with the default
			// charset.
			MessageDigest md = MessageDigest.getInstance(decodeString(-11557, 29, 74));
			md.update(value.getBytes());
			byte[] byteData = md.digest();

			// hex형태로 변환해서 리턴해줌
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));
			}

			digestHex = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw e;
		}

		return digestHex;
	}

	// this is used to derive session key
	private static byte[] buildCombinedKey(String str) throws Exception {
		// Needs at least 72 characters in str, or substring throws; the ninth 8-character chunk is
		// split off but never read.
		String[] buf = new String[9];

		for (int i = 0; i < buf.length; i++) {
			buf[i] = str.substring(0, 8);
			str = str.substring(8);
		}

		byte[] a1 = null;
		byte[] a2 = null;
		byte[] b1 = null;
		byte[] b2 = null;

		// The chunks combine as AND(0,1), AND(2,3), OR(4,5) and OR(6,7); then the two ANDs are
		// ANDed, the two ORs are ORed, the two results are XORed and hashed to hex.
		for (int i = 0; i < buf.length; i++) {
			switch (i) {
			case 0:
				a1 = andBytes((buf[i]).getBytes(), (buf[i + 1]).getBytes());
				break;
			case 2:
				a2 = andBytes((buf[i]).getBytes(), (buf[i + 1]).getBytes());
				break;
			case 4:
				b1 = orBytes((buf[i]).getBytes(), (buf[i + 1]).getBytes());
				break;
			case 6:
				b2 = orBytes((buf[i]).getBytes(), (buf[i + 1]).getBytes());
				break;
			}
		}

		byte[] ab1 = andBytes(a1, a2);
		byte[] ab2 = orBytes(b1, b2);

		String ab1Hex = new String(ab1);
		String ab2Hex = new String(ab2);

		String mMidKeyHex = digestHex(xorStrings(ab1Hex, ab2Hex));

		return mMidKeyHex.getBytes();
	}

	// This is used to derive session key
	private static byte[] xorWithDigest(String str) throws Exception {
		// XORs the key with its own hex digest, so the result is as long as the shorter of the two
		// byte forms.
		String mDigestHex = digestHex(str);
		return xorStrings(mDigestHex, str);
	}

	/**
	 * nFilter 세션키 생성
	 * @return 생성된 세션키
	 */
	private static String deriveSessionKey() throws Exception {
		//이 함수의 return 값에 따라 세션키 결과 값이 달라지므로 주의할 것.
		String rawKey = NFilterXSafePublicKey.getPublicKey();

		// The byte arrays pass through String constructors using the default charset, so the
		// derived key depends on that charset.
		String hashed = new String(xorWithDigest(rawKey));
		String derived = new String(buildCombinedKey(rawKey));

		byte[] seedBytes = getSeedString().getBytes();
		byte[] mixed = xorStrings(hashed, derived);

		byte[] keyMaterial = xorStrings(new String(seedBytes),
				new String(mixed));
		
		// The result is recomputed on each call and depends only on the public key and the seed
		// string, so every caller gets the same key.
		return digestHex(keyMaterial);
	}

    /**
     * Used as an OR operand in getSeedString and, shifted, as decodeString arguments in
     * decryptWithKeyAndData.
     */
    private static int seedValue = 0x2a;
	private static String getSeedString() {
		return decodeString(seedValue | -11579, 0, 170);
	}

	/**
	 * hex 문자열을 byte array로 변환
	 * @param str hex 문자열
	 * @return 변환된 byte array, 빈 문자열이면 null
	 */
	private static byte[] hexToBytes(String str) {
		// Null or empty input returns null; an odd-length string drops its last character, and
		// non-hex pairs make parseInt throw NumberFormatException.
		if (str == null || str.length() == 0) {
			return null;
		} else {
			byte[] buffer = new byte[str.length() / 2];
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = (byte) Integer.parseInt(str.substring(i * 2,
						(i * 2) + 2), 16);
			}

			return buffer;
		}
	}

	/**
	 * Exception을 INIXSAFEException으로 변환
	 * @param ex 변환하고자 하는 Exception 객체
	 * @return 생성된 INIXSAFEException 객체
	 */
	private static INIXSAFEException toCipherException(Exception ex) {
		// The original exception is kept as the cause, but code and message are fixed whatever
		// failed.
		INIXSAFEException secEx = new INIXSAFEException(ex);
		secEx.setErrorCode(decodeString(-11531, 28, 95));
		secEx.setErrorMessage(decodeString(-11558, 9, 212));
		return secEx;
	}
	
	static INIXSAFEProtocolException newProtocolException() {
		INIXSAFEProtocolException secEx = new INIXSAFEProtocolException();
		// Carries the same message as toCipherException but numeric code 6000.
		secEx.setErrorCode(6000);
		secEx.setErrorMessage(decodeString(-11558, 9, 212));
		return secEx;
	}
	
	static String decryptProtocolString(String str, boolean padEncrypted) throws INIXSAFEProtocolException {
		
		String decryptedString = str;
		
		// When padEncrypted is false the input is returned as is; on failure the cause is dropped
		// and only the protocol exception is thrown.
		if (padEncrypted) {
			try {
				String sessionKey = deriveSessionKey();
				decryptedString = decryptHexWithKey(sessionKey, str);
			} catch (Exception ex) {
				throw newProtocolException();
			}
		} 
		return decryptedString;
		
	}
	
	/**
	 * nFilter용 vf 복호화
	 * @param vfEnc 암호화된 vf
	 * @param rndkeyEnc 암호화된 랜덤키, null이면 복호화하지 않음
	 * @param padEncrypted 암호화 여부
	 * @return 복호화된 vf와 랜덤키
	 */
	static String[] decryptPair(String vfEnc, String rndkeyEnc, boolean padEncrypted) throws INIXSAFEException {
		// A null rndkeyEnc stays null; both values are decrypted under one session key derived
		// once.
		String[] pair = new String[] { vfEnc, rndkeyEnc };
		
		if (padEncrypted) {
			try {
				String sessionKey = deriveSessionKey();
				pair[0] = decryptHexWithKey(sessionKey, vfEnc);
				
				if (rndkeyEnc != null)
					pair[1] = decryptHexWithKey(sessionKey, rndkeyEnc);
				
			} catch (Exception e) {
				throw toCipherException(e);
			}
		}

		return pair;
	}

	static String decryptString(String str, boolean padEncrypted) throws INIXSAFEException {
		String decryptedString = str;
		
		// Same as decryptProtocolString, except that failures keep their cause through
		// toCipherException.
		if (padEncrypted) {
			try {
				String sessionKey = deriveSessionKey();
				decryptedString = decryptHexWithKey(sessionKey, str);
			} catch (Exception e) {
				throw toCipherException(e);
			}
		} 
		
		return decryptedString;
		
	}
	
	private static String decryptHexWithKey(String sessionKey, String hexStr) throws Exception {
		// 1. 초기 암호화된 데이터를 복호화 처리를 해줍니다.
		SecretKeySpec keySpec;
		// The same decoded string names both the key algorithm and the cipher transformation; the
		// input is hex and the output is decoded with the default charset.
		keySpec = new SecretKeySpec(sessionKey.getBytes(), decodeString(-11545, 29, 119));
		// 세션키로 데이터를 복호화 처리를 해줍니다.
		Cipher c = Cipher.getInstance(decodeString(-11545, 29, 119));
		c.init(Cipher.DECRYPT_MODE, keySpec);

		byte[] data = hexToBytes(hexStr);
		byte[] byteData = c.doFinal(data);
		return new String(byteData);
	}

	/**
	 * Holds the deltas that decodeString adds up; one entry can feed several strings, so editing
	 * it changes every string read across it.
	 */
	private static final short[] encodedTable = {6, -57, -47, -20, 912, 907, 917, 897, 905, 911, 923, -17256, 18994, -12372, -364, 15466, -14970, 16790, -14028, 125, -3167, 938, 20696, 915, 899, 905, 875, 956, 902, 945, 913, 918, 895, 923, 828, -16730, 4070, 498, 15802, -16285, 7377, 938, 11610, -14766, 5074, 896, 910, 909, 889, 930, 909, 911, 890, 941, 943, 879, 927, 913, 910, 915, 915, 903, 896, 910, 909, 906, 909, 908, 916, 956, 865, 954, 864, 909, 954, 911, 866, 954, 864, 905, 915, 908, 909, 959, 864, 913, 904, 960, 858, 919, 908, 953, 862, 911, 957, 867, 909, 910, 911, 896, 919, 903, 912, 890, 947, 928, 921, 898, 878, 947, 898, 912, 894, 899, 903, 894, 914, 924, 914, 924, 859, -14150, -5342, 4186, 4986, 314, 15466, -12372, -364, 15466, -14970, 16790, -14028, 125, -3167, 938, 20696, 907, 910, 910, 907, 910, 917, -2383, -785, 20370, -10602, -3318, 1974, -3682, 20178, -13581, -4399, 938, 20696, 906, 910, 910, 906, 910, 911, 901, 895, 896, 910, 909, 889, 930, 909, 911, 890, 943, 905, 902, 926, 880, 937, 927, 913, 910, 915, 915, 903, 906, 910, 916, 941, 928, 896, 863, 908, 890, -18302, 7630, -5789, 5173, 15838, -14766, 5074, 1470, -3018, 67, -3167, 938, 20696, -2383, -785, 20370, -11246, 13066, -13581, -4399, 938, 20696, 936, 930, -20697, 7920, 15418, -12170, -6986, 11186, 11610, -18554, 5438, 123, -3167, 938, 20696, 904, 948, 917, 901, 910, 875, -6769, 20101, -14150, -5342, 4186, 4986, 314, 15466, -12372, -364, 15466, -14970, 16790, -14028, 125, -3167, 938, 20696};

	// 테이블의 차분값을 누적하여 문자열을 복원
	private static String decodeString(int p1, int p2, int p3) {
		short[] tmp = encodedTable;
		// The output has 32 - p2 characters, starts from char -11480 - p1 and reads deltas from
		// index 235 - p3; each later char is the previous one plus the delta minus 910. For
		// example p2 = 28 and p3 = 173 give 4 chars, with deltas from index 62 onward.
		int len = 32 - p2;
		int value = -11480 - p1;
		int tmpIdx = 235 - p3;
		int prev = 0, delta = 0, idx = 0;

		char result[] = new char[len];
		len--;

		boolean cflag = true;
		if (tmp == null) {
			prev = len;
			delta = value;
			cflag = false;
		}
		for ( ; ; ) {
			if (cflag) {
				result[idx] = (char) value;
				if (idx == len) break;
				prev = value;
				idx++;
				delta = tmp[tmpIdx];
				cflag = false;
				continue;
			}
			value = prev + delta - 910;
			tmpIdx++;
			cflag = true;
		}
		return new String(result);
	}

}
