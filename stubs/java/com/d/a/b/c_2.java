// Stand-in for the outside image loader's display options under the names this app calls; it
// hands on to universal-image-loader's DisplayImageOptions.
package com.d.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class c_2 {
	final DisplayImageOptions options;

	c_2(DisplayImageOptions options) {
		this.options = options;
	}

	public static class a_2 {
		private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

		/** Image while loading. */
		public a_2 a(int imageRes) {
			builder.showImageOnLoading(imageRes);
			return this;
		}

		/** Image for an empty address. */
		public a_2 b(int imageRes) {
			builder.showImageForEmptyUri(imageRes);
			return this;
		}

		/** Image when loading fails. */
		public a_2 c(int imageRes) {
			builder.showImageOnFail(imageRes);
			return this;
		}

		/** Clears the view before loading. */
		public a_2 a(boolean reset) {
			builder.resetViewBeforeLoading(reset);
			return this;
		}

		/** Memory cache. */
		public a_2 b(boolean cache) {
			builder.cacheInMemory(cache);
			return this;
		}

		/** Disk cache. */
		public a_2 c(boolean cache) {
			builder.cacheOnDisk(cache);
			return this;
		}

		public a_2 a(Bitmap.Config config) {
			builder.bitmapConfig(config);
			return this;
		}

		public c_2 a() {
			return new c_2(builder.build());
		}
	}
}
