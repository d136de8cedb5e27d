package com.lordara.xsafe.util;

/**
 * <p>Title: Hex</p>
 * <p>Description: 바이트 배열의 16진수 문자열 변환 유틸</p>
 */
public class Hex {

	/**
	 * 바이트 배열을 16진수 문자열로 변환한다.
	 *
	 * @param data 변환할 데이터
	 * @return 16진수 문자열 (소문자, 구분자 없음)
	 */
	public static String dumpHex(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++)
			sb.append(Integer.toHexString((data[i] & 0xff) + 0x100).substring(1));
		return sb.toString();
	}
}
