// Stand-in for the vendor's PKCS7Manager (PKCS#7 EnvelopedData), which can't be had.
package com.lordara.core.wrapper.pkcs.pkcs7;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jcajce.io.CipherInputStream;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.InputDecryptor;
import org.bouncycastle.operator.OutputEncryptor;

import com.lordara.core.exception.INICoreException;
import com.lordara.provider.crypto.LordaraProvider;

/**
 * PKCS#7 EnvelopedData through BouncyCastle CMS. The content is encrypted under the caller's 16-byte
 * key and IV; the caller names no content cipher, so AES-128-CBC is used. The key is wrapped for the
 * recipient's RSA key with the padding the caller names (RSAES-OAEP under the caller's hash when it
 * names OAEP, PKCS#1 v1.5 otherwise). Keeps the content key and IV of the last operation.
 */
public class PKCS7Manager {

	private byte[] iv;
	private SecretKey skey;

	public PKCS7Manager() {
		LordaraProvider.addAsProvider();
	}

	/**
	 * @param envAlg RSA key-transport transformation, or its padding part alone ("/NAMEPadding")
	 * @param hashAlg hash for RSAES-OAEP (digest and MGF1) when envAlg names OAEP
	 * @return DER ContentInfo of the EnvelopedData
	 */
	public byte[] envelop_encrypt(byte[] plain, X509Certificate recipient, byte[] iv, byte[] skey, String envAlg, String hashAlg) throws INICoreException {
		try {
			String transform = envAlg.startsWith("/") ? "RSA/ECB" + envAlg : envAlg;
			Cipher.getInstance(transform, "BC");
			AlgorithmIdentifier keyAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
			if (transform.toUpperCase().contains("OAEP")) {
				AlgorithmIdentifier hash = new DefaultDigestAlgorithmIdentifierFinder().find(hashAlg);
				if (hash == null)
					throw new INICoreException("unknown hash: " + hashAlg);
				keyAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, new RSAESOAEPparams(hash,
						new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, hash), RSAESOAEPparams.DEFAULT_P_SOURCE_ALGORITHM));
			}
			final AlgorithmIdentifier contentAlg = new AlgorithmIdentifier(CMSAlgorithm.AES128_CBC, new DEROctetString(iv));
			final Cipher cipher = cipher(Cipher.ENCRYPT_MODE, contentAlg, skey);
			final byte[] key = skey;
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient, keyAlg).setProvider("BC"));
			byte[] out = gen.generate(new CMSProcessableByteArray(plain), new OutputEncryptor() {
				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return contentAlg;
				}

				public OutputStream getOutputStream(OutputStream os) {
					return new CipherOutputStream(os, cipher);
				}

				public GenericKey getKey() {
					return new GenericKey(contentAlg, key);
				}
			}).getEncoded();
			remember(contentAlg, skey);
			return out;
		} catch (INICoreException e) {
			throw e;
		} catch (Exception e) {
			throw (INICoreException) new INICoreException(e.toString()).initCause(e);
		}
	}

	/**
	 * Opens the EnvelopedData for recipient (its RecipientInfo, or the first one) with key. The key-
	 * transport and content algorithms (OAEP hash included) are read from the structure, so hashAlg
	 * is not needed.
	 */
	public byte[] envelop_decrypt(byte[] enveloped, X509Certificate recipient, PrivateKey key, String hashAlg) throws IOException {
		try {
			CMSEnvelopedData data = new CMSEnvelopedData(enveloped);
			RecipientInformation info = data.getRecipientInfos().get(new JceKeyTransRecipientId(recipient));
			if (info == null)
				info = data.getRecipientInfos().getRecipients().iterator().next();
			return info.getContent(new JceKeyTransEnvelopedRecipient(key) {
				public RecipientOperator getRecipientOperator(AlgorithmIdentifier keyAlg, final AlgorithmIdentifier contentAlg, byte[] encKey) throws CMSException {
					byte[] k = extractSecretKey(keyAlg, contentAlg, encKey).getEncoded();
					final Cipher cipher;
					try {
						cipher = cipher(Cipher.DECRYPT_MODE, contentAlg, k);
					} catch (Exception e) {
						throw new CMSException(e.toString(), e);
					}
					remember(contentAlg, k);
					return new RecipientOperator(new InputDecryptor() {
						public AlgorithmIdentifier getAlgorithmIdentifier() {
							return contentAlg;
						}

						public InputStream getInputStream(InputStream in) {
							return new CipherInputStream(in, cipher);
						}
					});
				}
			}.setProvider("BC"));
		} catch (CMSException | RuntimeException e) {
			throw new IOException(e.toString(), e);
		}
	}

	/** IV of the last envelop_encrypt/envelop_decrypt (null before any) */
	public byte[] get_envelopedDataIVdata() {
		return iv;
	}

	/** content key of the last envelop_encrypt/envelop_decrypt (null before any) */
	public SecretKey get_envelopedDataSKdata() {
		return skey;
	}

	private void remember(AlgorithmIdentifier contentAlg, byte[] key) {
		iv = ASN1OctetString.getInstance(contentAlg.getParameters()).getOctets();
		skey = new SecretKeySpec(key, contentAlg.getAlgorithm().getId());
	}

	/** The BouncyCastle cipher for the content-encryption OID, with the IV its parameters carry. */
	private static Cipher cipher(int mode, AlgorithmIdentifier contentAlg, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance(contentAlg.getAlgorithm().getId(), "BC");
		byte[] iv = ASN1OctetString.getInstance(contentAlg.getParameters()).getOctets();
		c.init(mode, new SecretKeySpec(key, c.getAlgorithm()), new IvParameterSpec(iv));
		return c;
	}
}
