// Stand-in for the outside ad configurator; ads are not rebuilt, so it only takes the settings.
package util.ad;

import android.content.Context;

public class AdConfigurator {
	private static final AdConfigurator instance = new AdConfigurator();

	public static AdConfigurator get() {
		return instance;
	}

	public AdConfigurator with(Context context) {
		return this;
	}

	public AdConfigurator setDeviceKey(String key) {
		return this;
	}

	public AdConfigurator setActivityName(String name) {
		return this;
	}

	public AdConfigurator setPlacementId(String id) {
		return this;
	}

	public AdConfigurator addUnitId(String id) {
		return this;
	}
}
