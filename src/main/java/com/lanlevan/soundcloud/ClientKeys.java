/*
 * Supplies the client id that chart and search requests append to their URLs, plus a mutable id
 * list that search prunes after a 401.
 */
package com.lanlevan.soundcloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClientKeys {
	public static List<String> clientIds = new ArrayList<String>(Arrays.asList(new String[] {
		"YOUR_SOUNDCLOUD_CLIENT_ID_2"
	}));

	public static String getClientId() {
		return "YOUR_SOUNDCLOUD_CLIENT_ID";
	}
}
