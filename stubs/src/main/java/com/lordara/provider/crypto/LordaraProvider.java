// Stand-in for the vendor's JCA provider, which can't be had.
package com.lordara.provider.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The provider that the SDK looks up by {@link #NAME}. It offers, under its own name, whatever the
 * other installed providers (the JDK's and BouncyCastle, registered here when absent) offer for the
 * type and algorithm asked.
 */
public final class LordaraProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "Lordara";

	private static boolean changed = false;

	public LordaraProvider() {
		super(NAME, "1.0", "Lordara stand-in provider");
	}

	/**
	 * Provider를 java.security.Security 에 등록 (이미 등록되어 있으면 그대로 둔다).
	 * BouncyCastle 이 없으면 함께 등록한다.
	 */
	public static synchronized void addAsProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
		if (Security.getProvider(NAME) == null)
			Security.addProvider(new LordaraProvider());
	}

	/**
	 * The first other installed provider's service for type and algorithm, offered as this provider's.
	 */
	@Override
	public Service getService(String type, String algorithm) {
		for (Provider p : Security.getProviders()) {
			if (p instanceof LordaraProvider)
				continue;
			final Service s = p.getService(type, algorithm);
			if (s != null) {
				return new Service(this, type, s.getAlgorithm(), s.getClassName(), null, null) {
					@Override
					public Object newInstance(Object param) throws NoSuchAlgorithmException {
						return s.newInstance(param);
					}

					@Override
					public boolean supportsParameter(Object param) {
						return s.supportsParameter(param);
					}
				};
			}
		}
		return null;
	}

	/**
	 * Provider 모드 변경 (모드만 기록한다: 구현이 하나뿐이라 계산은 달라지지 않는다)
	 */
	public static void changeMode() {
		changed = true;
	}

	/**
	 * @return changeMode 가 호출되었는지 여부
	 */
	public static boolean isChangeMode() {
		return changed;
	}
}
