/*
 * Holds no state: the constructor accepts a Context and does nothing with it.
 */
package com.lanlevan.model;

import android.content.Context;

/** Artists of the device's music; nothing reads it yet, HomeActivity only makes it. */
public class ArtistStore {
	public ArtistStore(Context context) {
	}
}
