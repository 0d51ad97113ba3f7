// Stand-in for the outside crash-reporting starter; crash reporting is not rebuilt, so it does
// nothing.
package a.a.a.a;

import android.content.Context;

public class c {
	public static void a(Context context, com.a.a.a_2 kit) {
	}
}
