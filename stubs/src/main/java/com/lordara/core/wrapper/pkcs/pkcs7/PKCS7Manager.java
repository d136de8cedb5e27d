// SKELETON stand-in
package com.lordara.core.wrapper.pkcs.pkcs7;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import com.lordara.core.exception.INICoreException;
public class PKCS7Manager {
	public byte[] envelop_encrypt(byte[] plain, X509Certificate r, byte[] iv, byte[] skey, String envAlg, String hashAlg) throws INICoreException { throw new UnsupportedOperationException(); }
	public byte[] envelop_decrypt(byte[] env, X509Certificate r, PrivateKey k, String hashAlg) throws java.io.IOException { throw new UnsupportedOperationException(); }
	public byte[] get_envelopedDataIVdata() { throw new UnsupportedOperationException(); }
	public javax.crypto.SecretKey get_envelopedDataSKdata() { throw new UnsupportedOperationException(); }
}
