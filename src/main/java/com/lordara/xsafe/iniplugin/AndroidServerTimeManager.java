/*
 * Fetches a time string from one fixed URL with a plain HTTP request. It returns null instead of
 * throwing when the connection fails, the status is not 200, or the trimmed body is empty.
 */
package com.lordara.xsafe.iniplugin;

import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP 로 서버에 시간을 묻는다
 */
public class AndroidServerTimeManager implements InterfaceServerTimeManager {

	private final URL url;
	/**
	 * Milliseconds, used for both connect and read; 0, the default, means HttpURLConnection waits
	 * without limit.
	 */
	private int timeout = 0;

	public AndroidServerTimeManager(String serverURL) throws MalformedURLException {
		this.url = new URL(serverURL);
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getServerTime() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			// Decoded with the platform default charset; trimming means a body of only whitespace
			// or a newline counts as no answer.
			String time = out.toString().trim();
			return time.length() == 0 ? null : time;
		} catch (Exception e) {
			IniSafeLog.error(url.toString(), e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
