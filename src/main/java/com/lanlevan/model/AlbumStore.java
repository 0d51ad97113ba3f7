/*
 * Holds no state: the constructor takes a Context and ignores it.
 */
package com.lanlevan.model;

import android.content.Context;

/** Albums of the device's music; nothing reads it yet, HomeActivity only makes it. */
public class AlbumStore {
	public AlbumStore(Context context) {
	}
}
