/*
 * Records every JCA service lookup made while one call runs. It does this by inserting a provider
 * at position one, so getService sees each request first. Cipher requests are answered with a Spi
 * that forwards to a BouncyCastle Cipher of the same transformation and stores the transformation,
 * key and parameters of the latest init on the spy. Other types return null, so lookup moves on to
 * the next provider. After watch returns, first reads the lookup log, and encrypt and blockSize
 * reuse the recorded cipher settings, so these two work only when the watched call initialised a
 * Cipher.
 */
package com.lordara.xsafe.util;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A JCA provider placed first while the code runs: it records the algorithm names the code asks for
 * (they are hidden in the code, so tests learn them here) and, for a Cipher, the key and IV it is
 * initialised with, handing the work to BouncyCastle.
 */
final class JcaSpy extends Provider {

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Each entry has the form "type:algorithm", in lookup order, with duplicates kept.
	 */
	final List<String> lookups = new ArrayList<>();
	/**
	 * These three fields are overwritten by each Cipher init through a Spi, so they hold the last
	 * one; they stay null if no init happened.
	 */
	String transformation;
	Key key;
	AlgorithmParameterSpec params;

	private JcaSpy() {
		super("JcaSpy", "1", "records JCA use");
	}

	/** Runs call (its failure is expected and ignored) with the spy in front of every provider. */
	static JcaSpy watch(Call call) {
		// BC must be registered because both the Spi and encrypt ask for the provider "BC" by
		// name.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		JcaSpy spy = new JcaSpy();
		// Position 1 is the most preferred, so the spy is asked before every other provider.
		Security.insertProviderAt(spy, 1);
		try {
			call.run();
		} catch (Throwable expected) {
		} finally {
			// Removing the spy in finally means it never stays registered after the call, even
			// when the call throws.
			Security.removeProvider(spy.getName());
		}
		return spy;
	}

	/** The algorithm of the first lookup of type. */
	String first(String type) {
		// The match requires the colon, so a type that only shares a prefix does not match. For
		// example, lookup "KeyFactory:X" with type "KeyFactory" returns "X"; null is returned if
		// no lookup of that type was made.
		for (String l : lookups)
			if (l.startsWith(type + ":"))
				return l.substring(type.length() + 1);
		return null;
	}

	/** Encrypts plain with the cipher, key and IV that the watched call decrypted with. */
	byte[] encrypt(byte[] plain) throws Exception {
		// Works directly on BC with the recorded arguments, the spy being unregistered by now. The
		// key and params are those of the last init seen.
		Cipher c = Cipher.getInstance(transformation, "BC");
		c.init(Cipher.ENCRYPT_MODE, key, params);
		return c.doFinal(plain);
	}

	int blockSize() throws Exception {
		return Cipher.getInstance(transformation, "BC").getBlockSize();
	}

	@Override
	public Service getService(String type, final String alg) {
		// Every request is logged, including those for types the spy does not serve.
		lookups.add(type + ":" + alg);
		if (!"Cipher".equals(type))
			return null;
		// The class name given to Service is nominal: newInstance is overridden to build the Spi
		// directly with this spy and the requested transformation.
		return new Service(this, type, alg, Spi.class.getName(), null, null) {
			@Override
			public Object newInstance(Object p) throws NoSuchAlgorithmException {
				try {
					// If BC has no such transformation, the failure is reported as
					// NoSuchAlgorithmException, the exception newInstance declares.
					return new Spi(JcaSpy.this, alg, Cipher.getInstance(alg, "BC"));
				} catch (Exception e) {
					throw new NoSuchAlgorithmException(e);
				}
			}
		};
	}

	/**
	 * Delegates all cipher work to the wrapped BouncyCastle Cipher and only copies init arguments
	 * to the spy.
	 */
	static final class Spi extends CipherSpi {
		private final JcaSpy spy;
		private final String alg;
		private final Cipher c;

		Spi(JcaSpy spy, String alg, Cipher c) {
			this.spy = spy;
			this.alg = alg;
			this.c = c;
		}

		private void record(Key k, AlgorithmParameterSpec p) {
			spy.transformation = alg;
			spy.key = k;
			spy.params = p;
		}

		/**
		 * The Spi is created for the full transformation string, so setting mode or padding
		 * separately is rejected.
		 */
		protected void engineSetMode(String m) throws NoSuchAlgorithmException {
			throw new NoSuchAlgorithmException(m);
		}

		protected void engineSetPadding(String p) throws NoSuchPaddingException {
			throw new NoSuchPaddingException(p);
		}

		protected int engineGetBlockSize() {
			return c.getBlockSize();
		}

		protected int engineGetOutputSize(int n) {
			return c.getOutputSize(n);
		}

		protected byte[] engineGetIV() {
			return c.getIV();
		}

		protected AlgorithmParameters engineGetParameters() {
			return c.getParameters();
		}

		/**
		 * The arguments are recorded before delegating, so the spy holds them even if BC then
		 * rejects them. This form carries no parameters, so null is recorded.
		 */
		protected void engineInit(int m, Key k, SecureRandom r) throws InvalidKeyException {
			record(k, null);
			c.init(m, k, r);
		}

		protected void engineInit(int m, Key k, AlgorithmParameterSpec p, SecureRandom r)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			record(k, p);
			c.init(m, k, p, r);
		}

		protected void engineInit(int m, Key k, AlgorithmParameters p, SecureRandom r)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			try {
				// The AlgorithmParameters form is converted to an IvParameterSpec so encrypt can
				// reuse it. Parameters that cannot be converted make the init fail.
				record(k, p.getParameterSpec(IvParameterSpec.class));
			} catch (GeneralSecurityException e) {
				throw new InvalidAlgorithmParameterException(e);
			}
			c.init(m, k, p, r);
		}

		protected byte[] engineUpdate(byte[] in, int off, int len) {
			return c.update(in, off, len);
		}

		protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws ShortBufferException {
			return c.update(in, off, len, out, outOff);
		}

		protected byte[] engineDoFinal(byte[] in, int off, int len) throws IllegalBlockSizeException, BadPaddingException {
			return c.doFinal(in, off, len);
		}

		protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff)
				throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
			return c.doFinal(in, off, len, out, outOff);
		}
	}
}
