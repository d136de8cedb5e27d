// Stand-in for the vendor's JCA provider, which can't be had.
package com.lordara.provider.crypto;

import java.security.Provider;
import java.security.Security;

/**
 * The provider that the SDK looks up by {@link #NAME}.
 */
public final class LordaraProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "Lordara";

	private static boolean changed = false;

	public LordaraProvider() {
		super(NAME, "1.0", "Lordara stand-in provider");
	}

	/**
	 * Provider를 java.security.Security 에 등록 (이미 등록되어 있으면 그대로 둔다)
	 */
	public static synchronized void addAsProvider() {
		if (Security.getProvider(NAME) == null)
			Security.addProvider(new LordaraProvider());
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
