package com.lordara.xsafe.util;

import android.os.Environment;

public class AndroidExternalStorage {

	/**
	 * 외부 저장소(SD 카드)가 마운트되어 읽고 쓸 수 있는지 여부
	 * @return 사용 가능하면 true
	 */
	public static boolean isAvailable() {
		// A read-only mount reports a different state, so it returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
