// Stand-in for the outside ad row view; ads are not rebuilt and none is ever made.
package util.ad;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}
}
