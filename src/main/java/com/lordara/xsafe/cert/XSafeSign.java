package com.lordara.xsafe.cert;

import com.lordara.core.util.Base64Util;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inisafesign.INISAFESign;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.FileNotFoundException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * 서명 모듈을 제공한다.
 *
 */
public class XSafeSign {
    /**
     * Process-wide override for the signature hash algorithm. Once set, it applies to every later
     * call in every thread that goes through applyAlgorithms. Null or "" means no override.
     */
    static private String signatureHashAlg = "";
    /**
     * Process-wide override for the signature algorithm. It follows the same rules as
     * signatureHashAlg: shared by all callers, and null or "" leaves the signer's setting
     * unchanged.
     */
    static private String signatureAlg     = "";
    
    public static void setSignatureHashAlg(String hashAlg){
        signatureHashAlg = hashAlg;
    }
    
    public static void setSignatureAlg(String alg){
        signatureAlg = alg;
    }
    
    /**
     * This must run after the certificate-derived hash algorithm is set on the signer, so that a
     * non-empty static override replaces it. If the order is swapped, the certificate's value wins
     * and the override is silently ignored.
     */
    private static void applyAlgorithms(INISAFESign sign) {
        // An empty or null value is skipped rather than passed on, so clearing the override with
        // "" restores the certificate-derived default instead of sending an empty algorithm name
        // to the signer.
        if(signatureHashAlg != null && !"".equals(signatureHashAlg)){
            sign.setSignatureHashAlg(signatureHashAlg);
        }
        if(signatureAlg != null && !"".equals(signatureAlg)){
            sign.setSignatureAlg(signatureAlg);
        }
    }
    
    @Deprecated
    public static byte[] sign(byte[] cert, byte[] pki, String keyDecrypt, byte[] data,
            boolean vidMode) throws Exception {
        // This overload takes the password as a String. A String cannot be overwritten after use,
        // so unlike the int-mode overloads there is no zeroing step here.
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(cert));
        applyAlgorithms(signer);
        return signer.sign(cert, pki, keyPlain, data);
    }

    @Deprecated
    public static byte[] sign(byte[] cert, byte[] pki, String keyDecrypt, byte[] data,
            boolean ses, boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(cert));
        applyAlgorithms(signer);
        return signer.sign(cert, pki, keyPlain, data, ses);
    }

    @Deprecated
    public static byte[] sign(byte[] cert, byte[] pki, String keyDecrypt, byte[] data,
            String dataOid, boolean ses, boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(cert));
        applyAlgorithms(signer);
        return signer.sign(cert, pki, keyPlain, data, dataOid, ses);
    }

    @Deprecated
    public static byte[] sign(String certF, String pbiF, String keyDecrypt, byte[] data,
            boolean ses, boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(certF));
        applyAlgorithms(signer);

        return signer.sign(certF, pbiF, keyPlain, data, ses);
    }

    @Deprecated
    public static byte[] sign(String certF, String pbiF, String keyDecrypt, byte[] data,
            String dataOid, boolean ses, boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(certF));
        applyAlgorithms(signer);
        return signer.sign(certF, pbiF, keyPlain, data, dataOid, ses);
    }

    @Deprecated
    public static byte[] sign(String certF, String pbiF, String keyDecrypt, byte[] data,
            boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(certF));
        applyAlgorithms(signer);
        return signer.sign(certF, pbiF, keyPlain, data);
    }

    @Deprecated
    public static byte[] sign(String certF, String pbiF, String keyDecrypt, String data,
            boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(certF));
        applyAlgorithms(signer);
        return signer.sign(certF, pbiF, keyPlain, data);
    }

    @Deprecated
    public static byte[] sign(X509Certificate x509Cert, byte[] pbi, String keyDecrypt, byte[] data,
            boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(x509Cert));
        applyAlgorithms(signer);
        return signer.sign(x509Cert, pbi, keyPlain, data);
    }

    @Deprecated
    public static byte[] sign(X509Certificate x509Cert, String pbiF, String keyDecrypt,
            byte[] data, boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(x509Cert));
        applyAlgorithms(signer);
        return signer.sign(x509Cert, pbiF, keyPlain, data);
    }

    // authSign
    @Deprecated
    public static byte[] authSign(String certF, String pbiF, String keyDecrypt, byte[] acVal,
            boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(certF));
        applyAlgorithms(signer);
        return signer.authSign(certF, pbiF, keyPlain, acVal);
    }

    @Deprecated
    public static byte[] authSign(String certF, String pbiF, String keyDecrypt, byte[] acVal,
            boolean ses, boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(certF));
        applyAlgorithms(signer);
        return signer.authSign(certF, pbiF, keyPlain, acVal, ses);
    }

    @Deprecated
    public static byte[] authSign(String certF, String pbiF, String keyDecrypt, byte[] acVal,
            String dataOid, boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(certF));
        applyAlgorithms(signer);
        return signer.authSign(certF, pbiF, keyPlain, acVal, dataOid);
    }

    @Deprecated
    public static byte[] authSign(String certF, String pbiF, String keyDecrypt, byte[] acVal,
            String dataOid, boolean ses, boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(certF));
        applyAlgorithms(signer);
        return signer.authSign(certF, pbiF, keyPlain, acVal, dataOid, ses);
    }

    @Deprecated
    public static byte[] authSign(String certF, String pbiF, String keyDecrypt, byte[] acVal,
            String dataOid, String dn, boolean vidMode) throws Exception {
        // This overload and the three below never call setSignatureHashAlg or applyAlgorithms. The
        // static overrides and the certificate-derived hash therefore do not reach these signers,
        // and INISAFESign's own defaults apply.
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer = new INISAFESign();
        return signer.authSign(certF, pbiF, keyPlain, acVal, dataOid, dn);
    }

    @Deprecated
    public static byte[] authSign(String certF, String pbiF, String keyDecrypt, byte[] acVal,
            String dataOid, String dn, boolean ses, boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer = new INISAFESign();
        return signer.authSign(certF, pbiF, keyPlain, acVal, dataOid, dn, ses);
    }

    @Deprecated
    public static byte[] authSign(String certF, String pbiF, String keyDecrypt, byte[] acVal,
            String dataOid, String dn, String time, boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer = new INISAFESign();
        return signer.authSign(certF, pbiF, keyPlain, acVal, dataOid, dn, time);
    }

    @Deprecated
    public static byte[] authSign(String certF, String pbiF, String keyDecrypt, byte[] acVal,
            String dataOid, String dn, String time, boolean ses, boolean vidMode) throws Exception {
        String keyPlain = KeyPadCipher.decryptIfNeeded(keyDecrypt, vidMode);

        INISAFESign signer = new INISAFESign();
        return signer.authSign(certF, pbiF, keyPlain, acVal, dataOid, dn, time, ses);
    }

    /**
     * 서명을 한다.
     * 
     * @param certBytes
     *            서명용 인증서 바이트
     * @param kmCertBytes
     *            개인키보호용 인증서 바이트
     * @param keyPadCipher
     *            개인키보호용 인증서의 개인키 패스워드를 키패드로 입력한 값
     * @param srcData
     *            서명할 원문
     * @param isSession
     *            전자서명과 전자세션에 차이점이 있는경우 true
     * @param sescertVid
     *            키패드 암호값 복호화 모드
     * @return byte[]
     * @throws Exception
     */
    public static byte[] sign(byte[] certBytes, byte[] kmCertBytes, String keyPadCipher, byte[] srcData,
            boolean isSession, int sescertVid) throws Exception {
        // An empty signType is passed down as the default signature value type.
        return sign(certBytes, kmCertBytes, keyPadCipher, srcData, "", isSession, sescertVid);
    }
    
    /**
     * 서명을 한다.
     * 
     * @param certBytes
     *            서명용 인증서 바이트
     * @param kmCertBytes
     *            개인키보호용 인증서 바이트
     * @param keyPadCipher
     *            개인키보호용 인증서의 개인키 패스워드를 키패드로 입력한 값
     * @param srcData
     *            서명할 원문
     * @param sescertVid
     *            키패드 암호값 복호화 모드
     * @return byte[]
     * @throws Exception
     */
    public static byte[] sign(byte[] certBytes, byte[] kmCertBytes, String keyPadCipher, byte[] srcData,
            int sescertVid) throws Exception {
    	return sign(certBytes, kmCertBytes, keyPadCipher, srcData, false, sescertVid);
    }
    
    /**
     * 서명을 한다.
     * 
     * @param certBytes
     *            서명용 인증서 바이트
     * @param kmCertBytes
     *            개인키보호용 인증서 바이트
     * @param keyPadCipher
     *            개인키보호용 인증서의 개인키 패스워드를 키패드로 입력한 값
     * @param srcData
     *            서명할 원문
     * @param signType
     *            서명값 타입
     * @param isSession
     *            전자서명과 전자세션에 차이점이 있는경우 true
     * @param sescertVid
     *            키패드 암호값 복호화 모드
     * @return byte[] (signature)
     * @throws Exception
     */
    public static byte[] sign(byte[] certBytes, byte[] kmCertBytes, String keyPadCipher, byte[] srcData,
            String signType, boolean isSession, int sescertVid) throws Exception {
        // The certificate is parsed here so that the X509Certificate overload does the actual
        // signing. Its hash algorithm is then derived once from the parsed object.
        X509Certificate x509Cert = x509CertificateInfo.loadCertificate(certBytes);
        return sign(x509Cert, kmCertBytes, keyPadCipher, srcData, signType, isSession, sescertVid);
    }

	/**
	 * 서명을 한다.
	 * 
	 * @param x509Cert
	 *            서명용 인증서
	 * @param kmCertBytes
	 *            개인키보호용 인증서 바이트
	 * @param keyPadCipher
	 *            개인키보호용 인증서의 개인키 패스워드를 키패드로 입력한 값
	 * @param srcData
	 *            서명할 원문
	 * @param signType
	 *            서명값 타입
	 * @param isSession
	 *            전자서명과 전자세션에 차이점이 있는경우 true
	 * @param sescertVid
	 *            키패드 암호값 복호화 모드
	 * @return byte[] (signature)
	 * @throws Exception
	 */
    public static byte[] sign(X509Certificate x509Cert, byte[] kmCertBytes, String keyPadCipher, byte[] srcData,
            String signType, boolean isSession, int sescertVid) throws Exception {
    	// The decrypted password is kept as a char[] so it can be overwritten in the finally block
    	// below.
    	char[] keyPlain = KeyPadCipher.decryptByMode(keyPadCipher, sescertVid);
        
        INISAFESign signer;
        signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(x509Cert));
        applyAlgorithms(signer);
		
        try{
            return signer.sign(x509Cert, kmCertBytes, keyPlain, srcData, signType, isSession);
        }  catch (Exception e) {
            throw e;
        } finally {
            // The password buffer is zeroed whether signing succeeds or throws. This stays correct
            // only if nothing after this point keeps a reference to keyPlain.
            Arrays.fill(keyPlain, '\0');
        } 
    }
    
    /**
     * 서명을 한다.<br/>
     * 평문 인증서 경로, 평문 개인키보호파일 경로, 키패드 암호값을 이용한다.
     * 
     * @param certF
     *          서명용 인증서 평문 경로
     * @param pbiF
     *          개인키보호용 인증서에 대한 개인키보호 파일 평문 경로
     * @param keyPadCipher
     *          개인키보호용 인증서의 개인키 패스워드를 키패드로 입력한 값
     * @param file
     *          서명할 원문
     * @param isSession
     *          전자서명과 전자세션에 차이점이 있는경우 true
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @return byte[]
     * @throws Exception
     */
    public static byte[] sign(String certF, String pbiF, String keyPadCipher, byte[] file, boolean isSession, int sescertVid) throws Exception {
    	return sign(certF, pbiF, keyPadCipher, file, "", isSession, sescertVid);
    }

    /**
     * 서명을 한다.<br/>
     * 평문 인증서 경로, 평문 개인키보호파일 경로, 키패드 암호값을 이용한다.
     * 
     * @param certF
     *          서명용 인증서 평문 경로
     * @param pbiF
     *          개인키보호용 인증서에 대한 개인키보호 파일 평문 경로
     * @param keyPadCipher
     *          개인키보호용 인증서의 개인키 패스워드를 키패드로 입력한 값
     * @param file
     *          서명할 원문
     * @param signType
     *          서명값 타입
     * @param isSession
     *          전자서명과 전자세션에 차이점이 있는경우 true
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @return byte[]
     * @throws Exception
     */
    public static byte[] sign(String certF, String pbiF, String keyPadCipher, byte[] file, String signType, boolean isSession, int sescertVid) throws Exception {
        // The certificate is read from its path first. The private-key file is then read as bytes,
        // so the byte[] overload receives already-loaded material.
        X509Certificate x509Cert = x509CertificateInfo.loadCertificateFromFile(certF);
        byte[] pbi;
        try {
            pbi = CertUtil.filePathToByteArray(pbiF);
        } catch (NullPointerException e) {
            IniSafeLog.error(e.toString());
            throw new INIXSAFEException(e.toString(), decodeText(-1, 0, 0));
        } catch (FileNotFoundException e) {
            IniSafeLog.error(e.toString());
            throw new INIXSAFEException(e.toString(), decodeText(2, 0, 0));
        }
        return sign(x509Cert, pbi, keyPadCipher, file, signType, isSession, sescertVid);
    }
    
    /**
     * 서명을 한다.<br/>
     * 평문 인증서 경로, 평문 개인키보호파일 경로, 키패드 암호값을 이용한다.
     * 
     * @param certF
     *          서명용 인증서 평문 경로
     * @param pbiF
     *          개인키보호용 인증서에 대한 개인키보호 파일 평문 경로
     * @param keyPadCipher
     *          개인키보호용 인증서의 개인키 패스워드를 키패드로 입력한 값
     * @param file
     *          서명할 원문
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @return byte[]
     * @throws Exception
     */
    public static byte[] sign(String certF, String pbiF, String keyPadCipher, byte[] file, int sescertVid) throws Exception {
    	return sign(certF, pbiF, keyPadCipher, file, "", false, sescertVid);
    }

    /**
     * 서명을 한다.<br/>
     * 평문 인증서 경로, 평문 개인키보호파일 경로, 키패드 암호값을 이용한다.
     * 
     * @param certF
     *          서명용 인증서 평문 경로
     * @param pbiF
     *          개인키보호용 인증서에 대한 개인키보호 파일 평문 경로
     * @param keyPadCipher
     *          개인키보호용 인증서의 개인키 패스워드를 키패드로 입력한 값
     * @param msg
     *          서명할 원문
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @return byte[]
     * @throws Exception
     */
    public static byte[] sign(String certF, String pbiF, String keyPadCipher, String msg, int sescertVid) throws Exception {
        // getBytes() with no argument uses the platform default charset. The same text can
        // therefore give different signed bytes on machines with different default encodings.
        return sign(certF, pbiF, keyPadCipher, msg.getBytes(), sescertVid);
    }

    /**
     * 서명을 한다.<br/>
     * 인증서, 평문 개인키보호파일 바이트, 키패드 암호값을 이용한다.
     * 
     * @param x509Cert
     *          서명용 인증서
     * @param pbiF
     *          개인키보호용 인증서에 대한 개인키보호 파일 평문 byte
     * @param keyPadCipher
     *          개인키보호용 인증서의 개인키 패스워드를 키패드로 입력한 값
     * @param file
     *          서명할 원문
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @return byte[]
     * @throws Exception
     */ 		
    public static byte[] sign(X509Certificate x509Cert, byte[] pbiF, String keyPadCipher, byte[] file, int sescertVid) throws Exception {
    	return sign(x509Cert, pbiF, keyPadCipher, file, "", false, sescertVid);
    }
    
    /**
     * 서명을 한다.<br/>
     * 인증서, 평문 개인키보호파일 경로, 키패드 암호값을 이용한다.
     * 
     * @param x509Cert
     *          서명용 인증서
     * @param pbiF
     *          개인키보호용 인증서에 대한 개인키보호 파일 평문 경로
     * @param keyPadCipher
     *          개인키보호용 인증서의 개인키 패스워드를 키패드로 입력한 값
     * @param file
     *          서명할 원문
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @return byte[]
     * @throws Exception
     */
    public static byte[] sign(X509Certificate x509Cert, String pbiF, String keyPadCipher, byte[] file, int sescertVid) throws Exception {
        byte[] pbi;
        try {
            pbi = CertUtil.filePathToByteArray(pbiF);
        } catch (NullPointerException e) {
            IniSafeLog.error(e.toString());
            throw new INIXSAFEException(e.toString(), decodeText(-1, 0, 0));
        } catch (FileNotFoundException e) {
            IniSafeLog.error(e.toString());
            throw new INIXSAFEException(e.toString(), decodeText(2, 0, 0));
        }
        // This ignores the caller-free choices of the longer overloads and always signs with the
        // default signType "" and isSession false.
        return sign(x509Cert, pbi, keyPadCipher, file, "", false, sescertVid);
    }
    
    /**
     * 인증/서명(Authentication data and signature)
     * 
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @throws Exception
     */
    public static byte[] authSign(String certF, String pbiF, String keyPadCipher, byte[] acVal, int sescertVid) throws Exception {
    	return authSign(certF, pbiF, keyPadCipher, acVal, "", false, sescertVid);
    }
    
    /**
     * 인증/서명(Authentication data and signature)
     * 
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @throws Exception
     */
    public static byte[] authSign(String certF, String pbiF, String keyPadCipher, byte[] acVal, boolean convertAuth, int sescertVid) throws Exception {
    	return authSign(certF, pbiF, keyPadCipher, acVal, "", convertAuth, sescertVid);
    }
    
    /**
     * 인증/서명(Authentication data and signature)
     * 
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @throws Exception
     */
    public static byte[] authSign(String certF, String pbiF, String keyPadCipher, byte[] acVal, String dataOid, int sescertVid) throws Exception {
    	return authSign(certF, pbiF, keyPadCipher, acVal, dataOid, false, sescertVid);
    }
    
    /**
     * 인증/서명(Authentication data and signature)
     * 
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @throws Exception
     */
    public static byte[] authSign(String certF, String pbiF, String keyPadCipher, byte[] acVal, String dataOid, boolean convertAuth, int sescertVid) throws Exception {
        byte[] cert;
        byte[] key;
        try {
            // The certificate file is read before the key file. If either path is null or missing,
            // the whole call fails with the matching error code before any password decryption
            // happens.
            cert = CertUtil.filePathToByteArray(certF);
            key = CertUtil.filePathToByteArray(pbiF);
        } catch (NullPointerException e) {
            IniSafeLog.error(e.toString());
            throw new INIXSAFEException(e.toString(), decodeText(-1, 0, 0));
        } catch (FileNotFoundException e) {
            IniSafeLog.error(e.toString());
            throw new INIXSAFEException(e.toString(), decodeText(2, 0, 0));
        }
    	return authSign(cert, key, keyPadCipher, acVal, dataOid, convertAuth, sescertVid);
    }

    /**
     * 인증/서명(Authentication data and signature)
     * 
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @throws Exception
     */
    public static byte[] authSign(byte[] cert, byte[] key, String keyPadCipher, byte[] acVal, String dataOid, boolean convertAuth, int sescertVid) throws Exception{
    	// The hash algorithm is derived from the raw certificate bytes here, not from a parsed
    	// X509Certificate.
    	char[] keyPlain = KeyPadCipher.decryptByMode(keyPadCipher, sescertVid);
    	
    	INISAFESign signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(cert));
        applyAlgorithms(signer);
    	
		try {
			return signer.authSign(cert, key, keyPlain, acVal, dataOid, convertAuth);
		} catch (Exception e) {
			throw e;
		} finally{
			// This zeroes the password on every exit path, the same way the sign overload does.
			Arrays.fill(keyPlain, '\0');
		}
    }

    /**
     * 인증/서명(Authentication data and signature)
     * 
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @throws Exception
     */
    public static byte[] authSign(String certF, String pbiF, String keyPadCipher, byte[] acVal, String dataOid, String authDN, int sescertVid) throws Exception {
        return authSign(certF, pbiF, keyPadCipher, acVal, dataOid, authDN, "", false, sescertVid);
    }
    
    /**
     * 인증/서명(Authentication data and signature)
     * 
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @throws Exception
     */
    public static byte[] authSign(String certF, String pbiF, String keyPadCipher, byte[] acVal, String dataOid, String authDN, boolean convertAuth, int sescertVid) throws Exception {
        return authSign(certF, pbiF, keyPadCipher, acVal, dataOid, authDN, "", convertAuth, sescertVid);
    }

    /**
     * 인증/서명(Authentication data and signature)
     * 
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @throws Exception
     */
    public static byte[] authSign(String certF, String pbiF, String keyPadCipher, byte[] acVal, String dataOid, String authDN, String authCertInfo, int sescertVid) throws Exception {
    	return authSign(certF, pbiF, keyPadCipher, acVal, dataOid, authDN, authCertInfo, false, sescertVid);
    }

    /**
     * 인증/서명(Authentication data and signature)
     * 
     * @param sescertVid
     * 			키패드 암호값 복호화 모드
     * @throws Exception
     */
    public static byte[] authSign(String certF, String pbiF, String keyPadCipher, byte[] acVal, String dataOid, String authDN, String authCertInfo, boolean convertAuth, int sescertVid) throws Exception {
    	// This path never sets a hash or signature algorithm, so neither the certificate-derived
    	// hash nor the static overrides take effect here.
    	char[] keyPlain = KeyPadCipher.decryptByMode(keyPadCipher, sescertVid);
    	
    	INISAFESign signer = new INISAFESign();

    	try {
			return signer.authSign(certF, pbiF, keyPlain, acVal, dataOid, authDN, authCertInfo, convertAuth);
		} catch (Exception e) {
			throw e;
		} finally{
			Arrays.fill(keyPlain, '\0');
		}
    }
    
    public static byte[] signAndRemovePlainData(String certF, String fileLocation, String keyPadCipher, byte[] data, String dn, boolean isCheckExpirationDate, int sescertVid) throws Exception {
    	// When the certificate comes from a file, certBytes and originData are passed as null.
    	// signAndRemoveData then loads both from the given paths.
    	return signAndRemoveData(certF, null, fileLocation, null, keyPadCipher, data, dn, isCheckExpirationDate, sescertVid, false);
    }
    
    public static byte[] signAndRemovePlainData(byte[] certBytes, byte[] originData, String keyPadCipher, byte[] data, String dn, boolean isCheckExpirationDate, int sescertVid) throws Exception {
        return signAndRemoveData(null, certBytes, null, originData, keyPadCipher, data, dn, isCheckExpirationDate, sescertVid, false);
    }     
    
    public static byte[] signAndRemoveHashData(String certF, String fileLocation, String keyPadCipher, byte[] data, String dn, boolean isCheckExpirationDate, int sescertVid) throws Exception {
    	// The final true selects hash-only removal. The plain-data variants above pass false.
    	return signAndRemoveData(certF, null, fileLocation, null, keyPadCipher, data, dn, isCheckExpirationDate, sescertVid, true);
    }

    public static byte[] signAndRemoveHashData(byte[] certBytes, byte[] originData, String keyPadCipher, byte[] data, String dn, boolean isCheckExpirationDate, int sescertVid) throws Exception {
    	return signAndRemoveData(null, certBytes, null, originData, keyPadCipher, data, dn, isCheckExpirationDate, sescertVid, true);
    }   
    
    // certF가 null이면 certBytes를, fileLocation이 있으면 그 파일 내용을 originData 대신 사용한다.
    private static byte[] signAndRemoveData(String certF, byte[] certBytes, String fileLocation, byte[] originData, String keyPadCipher,
                                                   byte[] data, String dn, boolean isCheckExpirationDate, int sescertVid, boolean isHashOnly) throws Exception {
        
    	// The password is decrypted before the certificate and data are loaded. Only the signing
    	// call below is covered by the zeroing finally block.
    	char[] keyPlain = KeyPadCipher.decryptByMode(keyPadCipher, sescertVid);
    	X509Certificate x509Cert = null;
    	
    	// certF takes precedence over certBytes. With both null, loadCertificate receives null.
    	if(certF != null){
    		x509Cert = x509CertificateInfo.loadCertificateFromFile(certF);
    	}else{
    		x509Cert = x509CertificateInfo.loadCertificate(certBytes);
    	}

    	
        try {
            // A non-null fileLocation replaces any originData the caller passed. With fileLocation
            // null, the caller's originData is used as is, even if it is null.
            if(fileLocation != null){
            	originData = CertUtil.filePathToByteArray(fileLocation);
            }
        } catch (NullPointerException e) {
            IniSafeLog.error(e.toString());
            throw new INIXSAFEException(e.toString(), decodeText(-1, 0, 0));
        } catch (FileNotFoundException e) {
            IniSafeLog.error(e.toString());
            throw new INIXSAFEException(e.toString(), decodeText(2, 0, 0));
        } 
        
        INISAFESign signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(x509Cert));
        applyAlgorithms(signer);
        
		try{
			// isHashOnly is passed through unchanged, so one routine serves both the plain-data
			// and hash-data public variants.
			return signer.signAndRemovePlainData(x509Cert, originData, keyPlain, data, dn, isCheckExpirationDate, isHashOnly);
		}  catch (Exception e) {
			throw e;
		} finally {
			Arrays.fill(keyPlain, '\0');
		}
    }    
    
    public static byte[] addSignAndRemoveHashData(byte[] signData, String certF, String fileLocation, String keyPadCipher, String dn, boolean isCheckExpirationDate, int sescertVid) throws Exception {
    	// This forwards to the nine-argument overload with the byte sources set to null.
    	// Certificate and origin data then come from the file paths.
    	return addSignAndRemoveHashData(signData, certF, null, fileLocation, null, keyPadCipher,  dn, isCheckExpirationDate, sescertVid);
    }
    
    public static byte[] addSignAndRemoveHashData(byte[] signData, byte[] certByte, byte[] originData, String keyPadCipher, String dn, boolean isCheckExpirationDate, int sescertVid) throws Exception {
    	return addSignAndRemoveHashData(signData, null, certByte, null, originData, keyPadCipher,  dn, isCheckExpirationDate, sescertVid);
    }
    
    public static byte[] addSignAndRemoveHashData(byte[] signData, String certFile, byte[] certByte, String fileLocation, byte[] originData, String keyPadCipher,
            String dn, boolean isCheckExpirationDate, int sescertVid) throws Exception {
    	
    	char[] keyPlain = KeyPadCipher.decryptByMode(keyPadCipher, sescertVid);
	   
		X509Certificate x509Cert = null;

		if(certFile != null){
			x509Cert = x509CertificateInfo.loadCertificateFromFile(certFile);
		}else{
			x509Cert = x509CertificateInfo.loadCertificate(certByte);
		}

    	try {
			if (fileLocation != null) {
				originData = CertUtil.filePathToByteArray(fileLocation);
			}
		} catch (NullPointerException e) {
        	IniSafeLog.error(e.toString());
        	throw new INIXSAFEException(e.toString(), decodeText(-1, 0, 0));
    	} catch (FileNotFoundException e) {
    		IniSafeLog.error(e.toString());
    		throw new INIXSAFEException(e.toString(), decodeText(2, 0, 0));
    	}
			
		// signData is expected in Base64 form and is decoded before being handed to the signer,
		// which works on the raw signed structure.
		byte[] decodedSignData = Base64Util.decode(signData);
			
		INISAFESign signer = new INISAFESign();
        signer.setSignatureHashAlg(CertUtil.getHashAlgorithm(x509Cert));
        applyAlgorithms(signer);

    	try {
	        // The trailing true always selects hash-only removal for this family of methods.
	        return signer.addSignAndRemovePlainData(decodedSignData, x509Cert, originData, keyPlain, dn, isCheckExpirationDate, true);
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		// keyPlain is checked for null before zeroing, which guards against decryptByMode
    		// returning null.
    		if(keyPlain != null){
    			Arrays.fill(keyPlain, '\0');
    		}
    	}
    }
      
    public static byte[] addSign(String certF, String fileLocation, String pbiF, byte[] origin) throws Exception{
    	
    	byte[] addSignData = null;
    	
    	// The incoming signed data is Base64-decoded before the existing signature is extended.
    	origin = Base64Util.decode(origin);
    	
    	try {
    		INISAFESign inisafeSign = new INISAFESign();
    		addSignData = inisafeSign.addSign(certF, fileLocation, pbiF, origin);
    	} catch (Exception e) {
    		throw e;
    	}
    	
    	return addSignData;
    }
    
    public static byte[] addSign(byte[] origin, String certF, String fileLocation, String keyPadCipher, String dn, boolean isCheckExpirationDate, int sescertVid) throws Exception {
    	
    	char keyPlain[] = null;
    	// originData stays null when fileLocation is null. The signer then gets no origin data.
    	byte[] originData = null;
    	
		keyPlain = KeyPadCipher.decryptByMode(keyPadCipher, sescertVid);
		
		// Unlike the other add-sign variants, this one accepts only a certificate path, with no
		// byte[] alternative.
		X509Certificate x509Cert = x509CertificateInfo.loadCertificateFromFile(certF);
		
		try {
			if (fileLocation != null) {
				originData = CertUtil.filePathToByteArray(fileLocation);
			}
    	} catch (NullPointerException e) {
        	IniSafeLog.error(e.toString());
        	throw new INIXSAFEException(e.toString(), decodeText(-1, 0, 0));
    	} catch (FileNotFoundException e) {
    		IniSafeLog.error(e.toString());
    		throw new INIXSAFEException(e.toString(), decodeText(2, 0, 0));
    	}
		
		INISAFESign inisafeSign = new INISAFESign();
		// The signed data is Base64-decoded here, after the signer is created but before the
		// algorithms are applied. The order of these three steps does not matter to the outcome.
		byte[] decodedSignData = Base64Util.decode(origin);
        inisafeSign.setSignatureHashAlg(CertUtil.getHashAlgorithm(x509Cert));
        applyAlgorithms(inisafeSign);
        
		try{
			return inisafeSign.addSign(decodedSignData, x509Cert, originData , keyPlain, dn, isCheckExpirationDate);
		}  catch (Exception e) {
			throw e;
		} finally {
			if(keyPlain != null){
				Arrays.fill(keyPlain, '\0');
			}
		}
    }
    
    public static byte[] addSign(String certF, String pbiF, String keyPadCipher, String msg) throws Exception{
    	try {
    		INISAFESign inisafeSign = new INISAFESign();
    		// keyPadCipher is handed to the signer without KeyPadCipher decryption and without any
    		// algorithm setup.
    		return inisafeSign.addSign(certF, pbiF, keyPadCipher, msg);
    	} catch (Exception e) {
    		throw e;
    	}
    }
    
    // lookupBytes를 이용해 인코딩된 문자열을 풀어낸다.
    private static String decodeText(int index, int count, int seed) {
        // This builds a string from lookupBytes. The output length is 2 * count + 4, so every call
        // in this class, which passes count 0, yields 4 characters.
        index += 4;
        int size = 2 * count;
        size += 4;
        int value = 3 * seed;
        value += 50;
        int pos = -1;
        byte[] table = lookupBytes;
        byte[] tmp = new byte[size];
        // size becomes the index of the last byte. The loop returns as soon as pos reaches it, so
        // lookupBytes is read only as far as that length needs.
        size--;
        int prev = 0;
        int step = 0;
        boolean emit;
        if (table == null) {
            prev = value;
            step = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                pos++;
                tmp[pos] = (byte) value;
                if (pos == size) {
                    // The String(byte[], int) constructor sets each char's high byte from its
                    // second argument. With 0, each byte maps to a char in the range 0 to 255.
                    return new String(tmp, 0);
                }
                index++;
                prev = value;
                step = table[index];
                emit = false;
                continue;
            }
            value = prev - step + 2;
            emit = true;
        }
    }

    private static final byte[] lookupBytes = { 56, 59, -35, -49, 4, 2, -4, 4,
            2, -1 };
}
