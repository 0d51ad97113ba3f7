// Stand-in for the outside native ad cache of the lock screen; ads are not rebuilt, so it only
// takes its placement.
package util.lockscreen;

public class NativeAdCache {
	public void setPlacementId(String placementId) {
	}
}
