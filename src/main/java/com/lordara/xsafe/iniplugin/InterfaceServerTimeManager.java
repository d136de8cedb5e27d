package com.lordara.xsafe.iniplugin;

/**
 * 서버 시간 조회
 */
public interface InterfaceServerTimeManager {

	/**
	 * @param timeout 연결 및 읽기 제한 시간 (ms)
	 */
	public void setTimeout(int timeout);

	/**
	 * @return 서버가 응답한 시간 토큰 (Base64 인코딩 된 Unix 초), 응답이 없으면 null
	 */
	public String getServerTime();
}
