// Stand-in for the vendor's CMP client URI, which can't be had.
package com.lordara.pkix.cmp.client.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A CMP server address: whatever comes before host:port, the host, the port, and what follows the
 * port after one separator (the Lordara form carries the subject DN there).
 */
public class URI {

	private static final Pattern HOST_PORT = Pattern.compile("([^\\s/:@?=,]+):(\\d+)(.?)(.*)", Pattern.DOTALL);

	private final String host;
	private final int port;
	private final String path;

	public URI(String uri) throws Exception {
		Matcher m = HOST_PORT.matcher(uri);
		if (!m.find())
			throw new Exception("no host:port in CMP URI: " + uri);
		host = m.group(1);
		port = Integer.parseInt(m.group(2));
		path = m.group(4);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/** @return the text after the port and its separator ("" when none) */
	public String getPath() {
		return path;
	}
}
