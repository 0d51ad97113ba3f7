// Stand-in for the outside ad loader; ads are not rebuilt, so load() loads nothing.
package util.ad;

import android.content.Context;

public class AdInitializer {
	private static final AdInitializer instance = new AdInitializer();

	public static AdInitializer get() {
		return instance;
	}

	public AdInitializer with(Context context) {
		return this;
	}

	public AdInitializer addKey(String key) {
		return this;
	}

	public AdInitializer setPlacementIds(String[] ids) {
		return this;
	}

	public void load() {
	}
}
