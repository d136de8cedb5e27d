package com.lordara.xsafe.util;

import java.util.Base64;

/**
 * <p>Title: BASE64Util</p>
 * <p>Description: BASE64 인코딩 유틸</p>
 */
public class BASE64Util {

	/**
	 * BASE64 인코딩 (줄바꿈 없음)
	 *
	 * @param data 인코딩할 데이터
	 * @return 인코딩된 데이터
	 */
	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	/**
	 * BASE64 인코딩
	 *
	 * @param data 인코딩할 데이터
	 * @param wrap 줄바꿈 여부
	 * @param lineLen 한 줄의 길이 (wrap 이 true 일 때)
	 * @return 인코딩된 데이터
	 */
	public static byte[] encode(byte[] data, boolean wrap, int lineLen) {
		// The MIME encoder rounds lineLen down to a multiple of 4 and ends lines with a bare
		// newline. No newline follows the last line. A lineLen of 0 or less gives no line breaks.
		if (wrap)
			return Base64.getMimeEncoder(lineLen, new byte[] { '\n' }).encode(data);
		return encode(data);
	}
}
