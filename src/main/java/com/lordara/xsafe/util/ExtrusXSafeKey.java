/*
 * Decrypts a hex-encoded ciphertext into a char array, using a key derived from a password and
 * salt that must be set first through setSeedOptionPassword and setSeedOptionSalt.
 * getDecryptedForExtrus calls decryptPayload, which Base64-encodes both seeds, hashes them in
 * getPasswordExp, turns the result into a SecretKey in deriveKey and passes it to decryptWithKey.
 * Algorithm names, the IV and log texts are rebuilt at run time by decodeString from the
 * ENCODED_STRINGS table. Most failures are printed and come back as null or empty results instead
 * of exceptions.
 */
package com.lordara.xsafe.util;

import android.util.Log;

import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.util.Base64Util;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

public class ExtrusXSafeKey {
	// table from which the obfuscated strings are decoded
	private static final byte[] ENCODED_STRINGS = {41, -60, -43, -65, -2, -9, 46, -9, -7, -2, -7, -32, -10, 9, 0, -6, -31, 21, 15,
			-31, -19, -5, -6, -5, 28, -7, -72, 21, -31, -14, -9, -20, -6, -14, -9, -22, 0, -2, -9, -17, -7, -11, -53,
			56, -17, -6, -2, -37, 14, 25, -25, 17, -17, -30, 9, -3, -24, -21, 42, -32, 11, -64, 53, 9, -38, -39, -6, 13,
			12, -8, 38, -37, -25, 33, -9, -53, 40, -55, 31, 15, -26, 24, -13, -51, -2, -9, -20, -6, -14, -9, -17, -7,
			-10, 44, -46, -12, 46, -6, -52, -7, -3, -2, -12, -6, 3, -4, 38, -55, 47, -58, 44, -48, 42, -9, -48, -5, -8,
			45, -57, 2, -11, 0, -7, -14, -9, -10, -13, 11, -35, -2, -9, -22, 0, -19, -5, -6, -26, 15, -6, -4, -25, 28,
			-10, -13, 11, -35, 22, 12, -2, -5, 0, 0, -12, -6, -19, -30, 6, -14, -9, -22, -4, 1, -6, -4, 25, -24, -2,
			-40, -4, -30, 73, -37, -27, 40, -5, -16, -55, -9, 37, -21, 32, -66, 57, -44, 13, -38, 53, 1, -54, 35, -3,
			-69, 21, 28, -15, -56, 50, 14, -29, -35, 36, -47, 17, -6, -38, 43, -47, -2, -9, -22, -4, 1, -16, -12, -20,
			-2, -4};

	/**
	 * Built once at class load, which works only because ENCODED_STRINGS is declared and filled
	 * above this field.
	 */
	private static String logTag = decodeString(ENCODED_STRINGS[18], ENCODED_STRINGS[161], ENCODED_STRINGS[60]);
	/**
	 * Both seeds stay null until their setters run, and the setters store the caller's array
	 * reference, so later changes by the caller are seen here.
	 */
	private static byte[] seedPassword = null;
	private static byte[] seedSalt = null;
	private static boolean flag = false;

	/**
	 * Combined with a constant by bitwise OR to form some decodeString index arguments, e.g.
	 * stringMask | 8 is 120 and stringMask | 6 is 118.
	 */
	private static int stringMask = 112;

	public static void setSeedOptionPassword(byte[] password) {
		seedPassword = password;
	}

	public static void setSeedOptionSalt(byte[] salt) {
		seedSalt = salt;
	}

	public static char[] getDecryptedForExtrus(String encrypt) {
		char[] ret = null;
		try {
			byte[] decrypted = decryptPayload(encrypt);
			// decryptWithKey yields null when decryption fails, which gives an empty array here,
			// while the exception paths below leave ret null.
			if (decrypted == null) return new char[0];
			// zero padding 때문에, 실제 데이터만을 복사한다 (\0 까지만)
			int nonZeroCount = 0;
			// The count covers every non-zero byte, and the copy below takes that many bytes from
			// the start, so with padding only at the end, as in "ab\0\0", the result is 'a','b'.
			for (int i = 0; i < decrypted.length; i++) {
				if (decrypted[i] != (byte) 0) {
					nonZeroCount++;
				}
			}
			ret = new char[nonZeroCount];
			int count = ret.length;
			for (int i = 0; i < count; i++) {
				// 데이터를 char 단위로 변환하여 복사한다 (ASCII 인 경우만 가능)
				ret[i] = (char) decrypted[i];
				// Each copied byte is cleared in the buffer, so the copied part of the decrypted
				// array no longer holds plaintext.
				decrypted[i] = 0;
			}
			Log.d(logTag, decodeString(-ENCODED_STRINGS[77], ENCODED_STRINGS[48], -ENCODED_STRINGS[69]) + ret);
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * InvalidKeySpecException from deriveKey propagates to the caller, while
	 * NoSuchAlgorithmException is printed and gives null.
	 */
	private static byte[] decryptPayload(String encrypt) throws InvalidAlgorithmParameterException, InvalidKeySpecException {
		byte[] decrypted = null;
		try {
			// SEED inner password.
			String password = new String(toBase64String(seedPassword));
			// SEED inner salt.
			String salt = new String(toBase64String(seedSalt));

			// 1000번으로 고정
			String derivedPassword = getPasswordExp(password, salt, 1000);
			// The Base64 digest text becomes the PBE password chars for deriveKey.
			SecretKey secretKey = deriveKey(derivedPassword.toCharArray());
			decrypted = decryptWithKey(secretKey, encrypt);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return decrypted;
	}

	private static byte[] decryptWithKey(SecretKey key, String encrypt) {
		byte[] ret = null;
		try {
			// The IV hex string is rebuilt by decodeString, and hexToBytes turns each pair of hex
			// digits into one byte.
			byte[] ivBytes = hexToBytes(decodeString(ENCODED_STRINGS[14], ENCODED_STRINGS[14] | 0x57, -ENCODED_STRINGS[198]));
			IvParameterSpec iv = new IvParameterSpec(ivBytes);

			String mode = decodeString(ENCODED_STRINGS[67], ENCODED_STRINGS[67] | 0x90, ENCODED_STRINGS[14]);
			boolean useIv = false;
			
			// useIv becomes true only when mode matches, ignoring case, one of the eleven names
			// built below; otherwise the cipher is initialised without the IV.
			if (mode != null) {
				if (mode.equalsIgnoreCase(decodeString(ENCODED_STRINGS[67], ENCODED_STRINGS[67] | 0x90, ENCODED_STRINGS[14]))
						|| mode.equalsIgnoreCase(decodeString(ENCODED_STRINGS[67], -ENCODED_STRINGS[161], ENCODED_STRINGS[14]))
						|| mode.equalsIgnoreCase(decodeString(ENCODED_STRINGS[67], stringMask | 0xc, ENCODED_STRINGS[119]))
						|| mode.equalsIgnoreCase(decodeString(ENCODED_STRINGS[67], ENCODED_STRINGS[67] | 0x42, ENCODED_STRINGS[119]))
						|| mode.equalsIgnoreCase(decodeString(ENCODED_STRINGS[67], ENCODED_STRINGS[180], ENCODED_STRINGS[119]))
						|| mode.equalsIgnoreCase(decodeString(ENCODED_STRINGS[67], 202, ENCODED_STRINGS[104]))
						|| mode.equalsIgnoreCase(decodeString(ENCODED_STRINGS[49], stringMask | 6, ENCODED_STRINGS[14]))
						|| mode.equalsIgnoreCase(decodeString(ENCODED_STRINGS[49], ENCODED_STRINGS[24], ENCODED_STRINGS[119]))
						|| mode.equalsIgnoreCase(decodeString(ENCODED_STRINGS[49], ENCODED_STRINGS[81], ENCODED_STRINGS[119]))
						|| mode.equalsIgnoreCase(decodeString(ENCODED_STRINGS[49], 83, ENCODED_STRINGS[119]))
						|| mode.equalsIgnoreCase(decodeString(ENCODED_STRINGS[49], 152, ENCODED_STRINGS[104]))) {
					useIv = true;
				}
			}

			Cipher cipher = Cipher.getInstance(decodeString(-ENCODED_STRINGS[198], 128, ENCODED_STRINGS[51] + 1), LordaraProvider.NAME);
			// mode 2: decrypt
			if (useIv) {
				cipher.init(2, key, iv);
			} else {
				cipher.init(2, key);
			}
			// The ciphertext arrives as hex; any exception here is printed and ret stays null.
			ret = cipher.doFinal(hexToBytes(encrypt));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Hashes the salt and then the password bytes as one digest, rehashes that result iterations
	 * times, and returns it as trimmed Base64; iterations 1000 means 1001 digest calls in all. Any
	 * failure returns the empty string.
	 */
	public static String getPasswordExp(String password, String salt, int iterations) {
		String result = "";
		try {
			MessageDigest digest = com.lordara.cryptox.MessageDigest.getInstance(decodeString(-ENCODED_STRINGS[198], 207, ENCODED_STRINGS[104]), LordaraProvider.NAME);
			// Clears earlier state so the first digest covers only salt and password.
			digest.reset();
			digest.update(salt.getBytes());
			byte[] pw = digest.digest(password.getBytes(decodeString(ENCODED_STRINGS[78], 148, ENCODED_STRINGS[119])));
			for (int index = 0; index < iterations; index++) {
				// Each round hashes only the previous round's output.
				digest.reset();
				pw = digest.digest(pw);
			}
			result = new String(toBase64String(pw));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Prints the trace and returns null when the named provider is not available; the other two
	 * exceptions propagate.
	 */
	private static SecretKey deriveKey(char[] pw) throws InvalidKeySpecException, NoSuchAlgorithmException {
		SecretKey key = null;
		try {
			PBEKeySpec keySpec = new PBEKeySpec(pw);
			SecretKeyFactory fac = SecretKeyFactory.getInstance(decodeString(-ENCODED_STRINGS[80], stringMask | 8, ENCODED_STRINGS[119]), LordaraProvider.NAME);
			key = fac.generateSecret(keySpec);
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * Two hex digits per byte, so "0aff" gives {10, -1}; with an odd length the last digit is
	 * ignored, and a bad pair leaves that byte 0 after printing the error.
	 */
	private static byte[] hexToBytes(String data) {
		byte[] bytes = new byte[data.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			try {
				bytes[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}

	private static String toBase64String(byte[] bytesText) {
		String result = null;
		try {
			// Trims whitespace the encoder may add; on IOException the result stays null.
			result = new String(Base64Util.encode(bytesText)).trim();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// Decodes an obfuscated string: each next char adds a table entry to the previous one.
	private static String decodeString(int value, int index, int length) {
		// Arguments are stored offset: value by 54, index by 4 and length by 3, so a length
		// argument of 0 gives a 3-byte string.
		value += 54;
		index += 4;
		length += 3;
		byte[] out = new byte[length];
		int count = 0;
		while (true) {
			out[count++] = (byte) value;
			if (count == length) {
				// The hibyte constructor with 0 maps each byte to one char in the range 0 to 255.
				return new String(out, 0);
			}
			index++;
			// Each next byte is the previous value plus the table entry after index plus 5; a walk
			// past the table end throws ArrayIndexOutOfBoundsException.
			value = value + ENCODED_STRINGS[index] + 5;
		}
	}
}
