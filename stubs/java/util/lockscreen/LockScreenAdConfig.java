// Stand-in for the outside lock-screen ad settings; ads are not rebuilt.
package util.lockscreen;

public class LockScreenAdConfig {
	public static String placementId;
}
