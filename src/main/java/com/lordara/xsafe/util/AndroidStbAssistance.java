/*
 * Keeps, for each instance, a map from a Base64 digest of a certificate's encoding to a 16-byte
 * key and IV pair, and uses that pair for enveloped encryption through PKCS7Manager and for
 * symmetric encryption through INICipher. A caller first registers a certificate with addData and
 * keeps the returned hash, which each encrypt call and symmetricDecrypt use to find the pair; an
 * unknown hash throws. Envelope decryption does not use the map: it loads a private key from the
 * handler key pair bytes and a password, then opens the envelope with the same PKCS7Manager that
 * getSkeyIv later queries. Default algorithm names and error texts come from decodeString.
 */
package com.lordara.xsafe.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.exception.INICoreException;
import com.lordara.core.wrapper.pkcs.pkcs7.PKCS7Manager;
import com.lordara.cryptox.util.Base64Util;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.SecretKey;

public class AndroidStbAssistance {

	/**
	 * Shared by the envelope methods and getSkeyIv, so getSkeyIv reports whatever IV and secret
	 * key this one manager exposes.
	 */
	private PKCS7Manager pkcs7Manager = new PKCS7Manager();
	/**
	 * Keyed by the Base64 digest string that addData returns; each value holds the 16-byte key and
	 * IV for that certificate.
	 */
	private HashMap<String, SkeyIv> skeyIvMap = new HashMap<String, SkeyIv>();
	
	public int getHashTableSize() {
		
		return skeyIvMap.size();
		
	}
	
 	/**
	 * skey와 iv값은 내부에서 임의로 생성함
	 * 
	 * @param x509cert
	 * @return String hash값으로 리턴이 됨
	 * @throws INIXSAFEException
	 */
	public String addData(X509Certificate x509cert) throws INIXSAFEException {
		
		return this.addData(x509cert, null, null);	
	}
	/**
	 * The skeyIv argument must not be null, because its fields are read directly; null fields
	 * inside it fall back to random generation in the three-argument overload.
	 */
	public String addData(X509Certificate x509cert, SkeyIv skeyIv) throws INIXSAFEException {
		
		return this.addData(x509cert, skeyIv.skey, skeyIv.iv);	
	}
	
 	/**
	 * 
	 * @param x509cert
	 * @param skey
	 * @param iv
	 * @return
	 * @throws INIXSAFEException
	 */
	public String addData(X509Certificate x509cert, byte[] skey, byte[] iv) throws INIXSAFEException {
		
		// A new digest and random generator are made per call, so no crypto state is kept between
		// registrations.
		INIMessageDigest md = new INIMessageDigest();
		INISecureRandom random = new INISecureRandom();
		
		byte[] hashData = null;
		try {
			// With seed 219 the mask is 145 and the shifted value is 36; the same seed arithmetic
			// appears in the default envelopedEncrypt and envelopedDecrypt overloads, so the
			// registration digest and those default hash arguments are built from identical
			// decodeString calls.
			int hashAlgMask = seed & 0x3b5;
			hashData = md.doDigest(x509cert.getEncoded(), decodeString(stringTable[99], hashAlgMask, hashAlgMask >>> 2));		
		}catch (CertificateEncodingException cee) {
			IniSafeLog.error(decodeString(stringTable[169], stringTable[228], -14519) + cee.toString(), cee);
			throw new INIXSAFEException(decodeString(stringTable[169], stringTable[228], -14519), decodeString(stringTable[99], 50, stringTable[264]));
		}catch (Exception e) {
			IniSafeLog.error(decodeString(stringTable[59], stringTable[59] | 0x30, -10939) + e.toString(), e);
			throw new INIXSAFEException(decodeString(stringTable[59], stringTable[59] | 0x30, -10939), decodeString(stringTable[99], 151, stringTable[95]));
		}
		
		String hash;
		try {
			// The Base64 text, not the raw digest, is the map key, so callers must pass this exact
			// string back as hashedCert.
			hash = new String(Base64Util.encode(hashData, false));
		} catch (IOException e) {
			IniSafeLog.error(decodeString(stringTable[98], 244, stringTable[82]) + e.toString(), e);
			throw new INIXSAFEException(decodeString(stringTable[98], 244, stringTable[82]), decodeString(stringTable[99], 204, stringTable[166]));
		}
		
		// Registering the same certificate twice throws instead of replacing the stored pair, so a
		// key in use can't be swapped silently.
		if(skeyIvMap.get(hash) != null) { // 같은 hash값이 올경우
			throw new INIXSAFEException(decodeString(stringTable[59], 102, -20347), decodeString(stringTable[99], 148, stringTable[95]));
		}
		
		/* skey, iv 생성 */
		byte[] genedSkey = null;
		byte[] genedIv = null;
		// A null or zero-length key means generate 16 random bytes; any other length except 16 is
		// rejected, so a 32-byte key throws.
		if( skey == null || skey.length <= 0) {
			
			//임의의 랜덤바이트 생성
			try {
				genedSkey = random.doSecureRandom(16);
			} catch (Exception e) {
				throw new INIXSAFEException(decodeString(stringTable[82], 196, -20371), decodeString(stringTable[99], 160, stringTable[95]));
			}
		} else {
			if(skey.length != 16) {
				throw new INIXSAFEException(decodeString(stringTable[262] - 1, -stringTable[63], 36), decodeString(stringTable[99], 163, stringTable[95]));
			}
			genedSkey =skey;
		}
		
		// The IV follows the same rule as the key: null or empty is generated, otherwise exactly
		// 16 bytes are required.
		if( iv == null ||  iv.length <= 0) {
			
			//임의의 랜덤바이트 생성
			try {
				genedIv = random.doSecureRandom(16);
			} catch (Exception e) {						
				throw new INIXSAFEException(decodeString(stringTable[82], 196, -20371), decodeString(stringTable[99], 160, stringTable[95]));
			}
		} else {
			if(iv.length != 16) {
				throw new INIXSAFEException(decodeString(stringTable[262] - 1, -stringTable[63], 36), decodeString(stringTable[99], 163, stringTable[95]));
			}
			genedIv = iv;
		}
		// The caller's arrays are stored as given, not copied, so changing them later changes the
		// stored key or IV.
		skeyIvMap.put(hash, new SkeyIv(genedSkey, genedIv));
		return hash;
	}
	
	/**
	 * 
	 * @param plainData	
	 * @param hashedCert
	 * @param receiver
	 * @param encodeBase64	base64를 이용케할지 여부
	 * @return
	 * @throws INIXSAFEException
	 */
	public byte[] envelopedEncrypt(byte[] plainData, String hashedCert,
			X509Certificate receiver, boolean encodeBase64)
	throws INIXSAFEException {
		
		int hashAlgMask = seed & 0x3b5;
		// Supplies decodeString results as both the envelope algorithm and the hash algorithm.
		return this.envelopedEncrypt(plainData, hashedCert, receiver, encodeBase64,
				decodeString(stringTable[150] - 1, 232, stringTable[262] - 1),
				decodeString(stringTable[99], hashAlgMask, hashAlgMask >>> 2));
	}
	
	/**
	 * 
	 * @param plainData
	 * @param hashedCert
	 * @param receiver
	 * @param encodeBase64
	 * @param envAlgType
	 * @param hashAlg
	 * @return
	 * @throws INIXSAFEException
	 */
	public byte[] envelopedEncrypt(byte[] plainData, String hashedCert,
			X509Certificate receiver, boolean encodeBase64, String envAlgType, String hashAlg)
	throws INIXSAFEException {
		
		byte[] skey, iv;		
		
		// Fails before any crypto work when hashedCert was never registered through addData on
		// this same instance.
		SkeyIv skeyIv = skeyIvMap.get(hashedCert);
		if(skeyIv == null) { // 이 hash값과 매칭되는 skey,iv쌍이 없는경우			
			throw new INIXSAFEException(decodeString(stringTable[262] - 1, (stringTable[262] - 1) | 0xa9, 36),
					decodeString(stringTable[99], stringTable[99] | 0x85, stringTable[95])); 
		} else {			
			skey = skeyIv.skey;
			iv = skeyIv.iv;
		}
		
		byte[] encData = null;
		try {            
			// The manager takes the IV before the key, the reverse of the order in SkeyIv.
			encData = pkcs7Manager.envelop_encrypt(plainData, receiver, iv, skey, envAlgType, hashAlg);
			
			// The Base64 call here passes true, while addData passes false; the raw envelope is
			// returned when the flag is off.
			if (encodeBase64 == true)
				encData = Base64Util.encode(encData, true);
				
		} catch (INICoreException e) {
			IniSafeLog.error(decodeString(stringTable[56], 257, -stringTable[241]) + e.toString(), e);
			throw new INIXSAFEException(decodeString(stringTable[56], 257, -stringTable[241]),
					decodeString(stringTable[99], stringTable[99] | 0x82, stringTable[95]));
		} catch (IOException ioe) {
			IniSafeLog.error(decodeString(stringTable[98], 244, stringTable[82]) + ioe.toString(), ioe);
			throw new INIXSAFEException(decodeString(stringTable[98], 244, stringTable[82]), decodeString(stringTable[99], 204, stringTable[166]));
		}
		return encData;
	}
	
	/**
	 * @param envData
	 * @param receiver
	 * @param handlerKeyPair
	 * @param keyPairPwd
	 * @param decodeBase64
	 * @return
	 * @throws INIXSAFEException
	 */
	public byte[] envelopedDecrypt(byte[] envData,
			X509Certificate receiver, byte[] handlerKeyPair, String keyPairPwd,
			boolean decodeBase64) throws INIXSAFEException {
		
		int hashAlgMask = seed & 0x3b5;
		return this.envelopedDecrypt(envData, receiver, handlerKeyPair, keyPairPwd, decodeBase64,
				decodeString(stringTable[99], hashAlgMask, hashAlgMask >>> 2));
	}
	
	public byte[] envelopedDecrypt(byte[] envData,
			X509Certificate receiver, byte[] handlerKeyPair, String keyPairPwd,
			boolean decodeBase64, String hashAlg) throws INIXSAFEException {
		
		// A null password throws NullPointerException here, before any key loading.
		return this.envelopedDecrypt(envData, receiver, handlerKeyPair, keyPairPwd.toCharArray(), decodeBase64, hashAlg);
	}
	
	/**
	 * 핸들러로 부터 전달된 데이터를 복호화 하여 평문으로 리턴함
	 * 
	 * @param handlerKeyPair	핸들러로 부터 전달받은 개인키
	 * @param pwdArray			개인키 비밀번호
	 * @param envData			복호화될 암호문 데이터
	 * @param receiver			수신자의 인증서
	 * @return	복호화된 평문
	 * @throws INIXSAFEException 
	 */
	public byte[] envelopedDecrypt(byte[] envData,
			X509Certificate receiver, byte[] handlerKeyPair,  char[] pwdArray,
			boolean decodeBase64, String hashAlg) throws INIXSAFEException {

		PrivateKey userKey = null;
		try { 
			// Any failure to load the key, such as a wrong password or malformed bytes, becomes
			// one INIXSAFEException and the cause is not kept.
			userKey = INIHandlerKeyPair.loadPrivateKey(handlerKeyPair, pwdArray);
		} catch (Exception e) {
			throw new INIXSAFEException(decodeString(stringTable[3], 207, -21523), decodeString(stringTable[99], 166, stringTable[166]));
		}
		
		return decryptEnveloped(envData, receiver, userKey, decodeBase64, hashAlg);
	}
	
	// 개인키로 envelopedData를 복호화하는 내부 메소드
	private byte[] decryptEnveloped(byte[] envData,
			X509Certificate receiver, PrivateKey userKey, boolean decodeBase64, String hashAlg)
	throws INIXSAFEException {

		byte[] plainData = null;		
		try {
			byte[] encData = envData;            
            // With the flag set the input is treated as Base64 text and decoded before the
            // envelope is opened; without it the bytes go straight to the manager.
            if (decodeBase64 == true) {
            	encData = Base64Util.decode(envData);            	
            }
            plainData = pkcs7Manager.envelop_decrypt(encData, receiver, userKey, hashAlg);
		} catch (IOException ioe) {
			IniSafeLog.error(decodeString(stringTable[98], seed, stringTable[82]) + ioe.toString(), ioe);
			throw new INIXSAFEException(decodeString(stringTable[98], seed, stringTable[82]),
					decodeString(stringTable[99], stringTable[99] | 0xc0, stringTable[166]));
		}
		return plainData;
		
	}
	
	/**
	 * 
	 * @return SkeyIv 클래스 객체
	 */
	public SkeyIv getSkeyIv() throws INIXSAFEException {
		
		// Both values are read from the shared manager; if either is null an exception is thrown
		// rather than returning a partial pair.
		byte[] iv = pkcs7Manager.get_envelopedDataIVdata();
		SecretKey key = pkcs7Manager.get_envelopedDataSKdata();
		if(iv == null || key == null) {
			throw new INIXSAFEException(decodeString(stringTable[83], 121, 36),
					decodeString(stringTable[99], stringTable[99] | 0x85, stringTable[95]));
		} else {
			// The key is exported through getEncoded, so the pair holds raw key bytes like those
			// addData stores.
			return new SkeyIv(key.getEncoded(), iv);
		}
	}

	/**
	 * Encrypts with the pair registered for hashedCert; alg is passed through unchanged, and any
	 * cipher exception is rewrapped without its cause.
	 */
	public byte[] symmetricEncrypt(String hashedCert, String alg,
			byte[] data) throws INIXSAFEException {
		
		byte[] skey, iv;
		INICipher cipher = new INICipher();		
		
		SkeyIv skeyIv = skeyIvMap.get(hashedCert);
		if(skeyIv == null) { // 이 hash값과 매칭되는 skey,iv쌍이 없는경우			
			throw new INIXSAFEException(decodeString(stringTable[262] - 1, (stringTable[262] - 1) | 0xa9, 36),
					decodeString(stringTable[99], stringTable[99] | 0x85, stringTable[95])); 
		} else {			
			skey = skeyIv.skey;
			iv = skeyIv.iv;
		}
		
		try {
            return cipher.Symmetric_encrypt(skey, iv, alg, data);
        } catch (Exception e) {
        	throw new INIXSAFEException(decodeString(stringTable[98], stringTable[150], stringTable[150] | 0xffffb2c1),
        			decodeString(stringTable[99], stringTable[170], stringTable[264]));
        }
	}
	
	/**
	 * Mirror of symmetricEncrypt: it needs the same hashedCert and alg that produced encData,
	 * otherwise the cipher call fails and is rewrapped.
	 */
	public byte[] symmetricDecrypt(String hashedCert, String alg,
			byte[] encData) throws INIXSAFEException {
		
		byte[] skey, iv;
		INICipher cipher = new INICipher();		
		
		SkeyIv skeyIv = skeyIvMap.get(hashedCert);
		if(skeyIv == null) { // 이 hash값과 매칭되는 skey,iv쌍이 없는경우			
			throw new INIXSAFEException(decodeString(stringTable[262] - 1, (stringTable[262] - 1) | 0xa9, 36),
					decodeString(stringTable[99], stringTable[99] | 0x85, stringTable[95])); 
		} else {			
			skey = skeyIv.skey;
			iv = skeyIv.iv;
		}
		
		try {
            return cipher.Symmetric_decrypt(skey, iv, alg, encData);
        } catch (Exception e) {
        	throw new INIXSAFEException(decodeString(stringTable[98], stringTable[262] - 1, (stringTable[262] - 1) | 0xffffb2d1),
        			decodeString(stringTable[99], 53, stringTable[264]));
        }
	}
	
	@Deprecated
	public byte[] envelopedDecrypt(byte[] envData,
			X509Certificate receiver, byte[] handlerKeyPair,  String keyPairPwd,
			boolean decodeBase64, boolean bSeedCBC)
	throws INIXSAFEException {
		
		// Only one five-argument overload exists, so the result of decryptOptionally is taken as a
		// String password and the default hash algorithm is used.
		return this.envelopedDecrypt(envData,
				 receiver,  handlerKeyPair,   KeyPadCipher.decryptOptionally(keyPairPwd, bSeedCBC),
				 decodeBase64);
	}
	
	
	@Deprecated
	public byte[] envelopedDecrypt(byte[] envData,
			X509Certificate receiver, byte[] handlerKeyPair,  String keyPairPwd,
			boolean decodeBase64, String hashAlg, boolean bSeedCBC)
	throws INIXSAFEException {
		
		return this.envelopedDecrypt(envData,
				receiver,  handlerKeyPair,  KeyPadCipher.decryptOptionally(keyPairPwd, bSeedCBC),
				decodeBase64,  hashAlg);	
	}
	
	
	public byte[] envelopedDecrypt(byte[] envData,
			X509Certificate receiver, byte[] handlerKeyPair,  String keyPairPwd,
			boolean decodeBase64, int symmMode)
	throws INIXSAFEException {
		
		// Uses the same seed-derived default hash argument as the other default overloads, then
		// defers to the mode-aware overload.
		int hashAlgMask = seed & 0x3b5;
		return this.envelopedDecrypt(envData,
				 receiver,  handlerKeyPair, keyPairPwd,
				 decodeBase64, decodeString(stringTable[99], hashAlgMask, hashAlgMask >>> 2),  symmMode);	
	}
	
	public byte[] envelopedDecrypt(byte[] envData,
			X509Certificate receiver, byte[] handlerKeyPair,  String keyPairPwd,
			boolean decodeBase64, String hashAlg, int symmMode)
	throws INIXSAFEException {
		
		// The password is first turned into a char array by KeyPadCipher according to symmMode.
		char[] pwd = KeyPadCipher.decryptByMode(keyPairPwd, symmMode);
		
		try {
			return this.envelopedDecrypt(envData, receiver,
					handlerKeyPair, pwd, decodeBase64, hashAlg);
		} catch (INIXSAFEException ise) {
			throw ise;
		} finally {
			// Runs on success and on failure, so the char array password is zeroed after every
			// decryption attempt.
			Arrays.fill(pwd, 	(char)0);
		}
	}
	
    /**
     * An inner, non-static class, so creating one from outside needs an enclosing
     * AndroidStbAssistance instance; its fields are public and hold the given arrays directly.
     */
    public class SkeyIv {
    	public SkeyIv(byte[] skey, byte[] iv) {
			this.skey = skey;
			this.iv = iv;
		}
		public byte[] skey = null;
    	public byte[] iv = null;
    }
    
    /*
     * Encoded string table and its decoder
     */
    
    private static final short[] stringTable ={	 89, 107, -55, 18, -7012, -558, -12147, 17204, -6458,
    	-19, -10691, 14905, 1353, -16231, 15685, -4155, -11517, 10, 9, 9,
    	-7012, -558, -12147, 15061, -4315, -19, -10691, 14905, 1353, -16231,
    	15685, -4155, -11517, -540, 2186, -16123, 14513, -2003, 6708, -19182,
    	14104, -14086, 14853, 3285, 3425, -21527, 17421, -1208, -5234, 3937,
    	852, 4086, -19, -19777, 10, 9, 7, 10, 9, 8, 4881, -15787, 16204, -75,
    	-16102, 14104, -14086, 14853, 3285, 3425, -21527, 17421, -1208, -5234,
    	3937, 852, 4086, -19, -19777, -9, -5, 9, 19, 3, 10, 44, -17,
    	-11, 14634, -14527, 20977, -6451, 5353, -19843, -8, 4, -35, -14, 14,
    	24, -5, 92, 14500, 5318, -19, -19777, -3267, -17047, 10933, 4881, -15787,
    	11997, 2529, 2409, -1971, -14919, 19536, -5018, -14491, -32, 14, 45,
    	14261, 209, -14457, -9, -5, 9, 19, 3, 10, 44, -17, -11, 98, 10736,
    	3842, -14551, -32, -4, 63, 21527, -7001, -14499, 14947, 794, 4086, -19,
    	-19777, 20, 16, 25, 12, 9, 7, 12, 9, 8, 12, 9, 3, 12, 9, 4, 12, 9, 5,
    	12, 9, 6, 13, 9, 9, -9, -5, 9, 19, 3, 10, 44, -17, -11, 98, -32, 14,
    	14973, -14919, 10933, 8836, -8790, 8909, -19843, 21527, -7001, -14499,
    	14947, 794, 4086, -19, -19777, -4467, -15871, 16204, -75, -16102,
    	15685, -4155, -11517, 13, 9, 4, -6995, -2339, -12147, 18381, 905, -19259,
    	15685, -4155, -11517, 13, 9, 3, 10, -9, 23, 24, 11, 29, 19221, -6711,
    	6708, -19182, 15685, -4155, -11517, -24, 14, 17, -7, 43, -22, -8, 6, 9,
    	4, 4, 16, 10, -9, 23, 24, 11, 29, 14513, -2003, 6708, -19182, 15685, -4155,
    	-11517, -32, 1, 26, 2, 6, 8, 20, 10, 41, -20, -10, 28, 74, 15061, -4315, -19, -10691,
    	15685, -4155, -11517};
    
    /**
     * Static and shared by every instance; the hash-mask arithmetic and one error path read it.
     */
    private static int seed = 219;
    
    /**
	 * Decode a string from stringTable
	 * @param mask_number1 28 minus the length of the decoded string
	 * @param mask_number2 start index into stringTable, less 4
	 * @param mask_number3 first character, less 47
	 * @return	decoded string
	 */
	private static String decodeString(int mask_number1, int mask_number2, int mask_number3) {
		// Builds each character from the previous one: with length 3, first code 65 and table
		// entries 5 and -3, the codes are 65, 69 and 81.
		int code_number = mask_number3 + 47;
		int table_index = mask_number2 + 4;
		short[] table = stringTable;
		// mask_number1 must be below 28: at exactly 28 the first write throws
		// ArrayIndexOutOfBoundsException, and above it the array size is negative.
		char[] decode_char = new char[28 - mask_number1];
		int limit = decode_char.length - 1;
		int index = 0;
		while (true) {
			decode_char[index] = (char) code_number;
			// The loop stops right after writing the last slot, so it reads one table entry fewer
			// than the string's length.
			if (index == limit)
				return (new String(decode_char));
			index++;
			// each next character is derived from the previous one and the table entry
			code_number = code_number - table[table_index] + 9;
			table_index++;
		}
	}

}
