// Stand-in for the outside ad manager; ads are not rebuilt, so it serves no ad views.
package util.ad;

import java.util.ArrayList;
import java.util.List;

public class AdManager {
	private static final AdManager instance = new AdManager();

	public static AdManager getInstance() {
		return instance;
	}

	public List<AdView> getAdViews() {
		return new ArrayList<AdView>();
	}
}
