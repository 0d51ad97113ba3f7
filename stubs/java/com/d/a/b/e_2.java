// Stand-in for the outside image loader's configuration under the names this app calls; it hands
// on to universal-image-loader's ImageLoaderConfiguration.
package com.d.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class e_2 {
	final ImageLoaderConfiguration configuration;

	e_2(ImageLoaderConfiguration configuration) {
		this.configuration = configuration;
	}

	public static class a_2 {
		private final ImageLoaderConfiguration.Builder builder;

		public a_2(Context context) {
			builder = new ImageLoaderConfiguration.Builder(context);
		}

		public a_2 a(int threadPoolSize) {
			builder.threadPoolSize(threadPoolSize);
			return this;
		}

		/** Keeps one size of each image in memory. */
		public a_2 a() {
			builder.denyCacheImageMultipleSizesInMemory();
			return this;
		}

		public a_2 a(com.d.a.a.a.b.c fileNameGenerator) {
			builder.diskCacheFileNameGenerator(fileNameGenerator);
			return this;
		}

		public a_2 b(int diskCacheBytes) {
			builder.diskCacheSize(diskCacheBytes);
			return this;
		}

		public a_2 a(com.d.a.b.a.g order) {
			builder.tasksProcessingOrder(QueueProcessingType.valueOf(order.name()));
			return this;
		}

		public a_2 a(com.d.a.b.d.a_2 downloader) {
			builder.imageDownloader(downloader);
			return this;
		}

		public e_2 b() {
			return new e_2(builder.build());
		}
	}
}
