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
}
