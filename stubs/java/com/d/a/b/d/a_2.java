// Stand-in for the outside image loader's base downloader under the names this app calls: the
// loader's getStream calls a(String, Object), which subclasses override, and the base a hands on
// to universal-image-loader's BaseImageDownloader.
package com.d.a.b.d;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class a_2 extends BaseImageDownloader {

	public a_2(Context context) {
		super(context);
	}

	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
		return a(imageUri, extra);
	}

	public InputStream a(String imageUri, Object extra) throws IOException {
		return super.getStream(imageUri, extra);
	}
}
