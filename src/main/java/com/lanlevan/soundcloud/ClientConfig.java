package com.lanlevan.soundcloud;

import android.content.Context;

/**
 * Default timeout of 30000 ms is 30 seconds; fields are package-private.
 */
public class ClientConfig {

	Context context = null;
	int timeoutMillis = 30000;
	int maxResults = 10;

	public ClientConfig(Context context) {
		this.context = context;
	}

	/**
	 * The API host to call: the real one unless the "soundcloud.host" setting points elsewhere,
	 * such as to a stand-in on this machine.
	 */
	static String host(String realHost) {
		return System.getProperty("soundcloud.host", realHost);
	}
}
