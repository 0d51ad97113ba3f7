package com.lanlevan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioArtDownloader extends BaseImageDownloader {

	private PackageManager packageManager;

	private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

	public AudioArtDownloader(Context context) {
		super(context);
		this.packageManager = context.getPackageManager();
	}

	@Override
	public InputStream getStream(String imageUri,
			Object extra) throws IOException {
		Log.d("image", "getStream:" + imageUri);
		if (imageUri.startsWith("video://")) {
			// handled by the base downloader
		} else if (imageUri.startsWith("audio://")) {
			// The loader's threads share the retriever, which holds one file at a time.
			synchronized (retriever) {
				try {
					retriever.setDataSource(imageUri.substring("audio://"
							.length()));
					// getEmbeddedPicture returns null when the file has no cover; the
					// ByteArrayInputStream constructor then throws, and the catch turns that into
					// IOException.
					byte[] coverBytes = retriever.getEmbeddedPicture();
					return new ByteArrayInputStream(coverBytes);
				} catch (Exception e) {
					throw new IOException();
				}
			}
		} else if (imageUri.startsWith("package://")) {
			try {
				String packageId = imageUri.substring("package://".length());
				Drawable icon = packageManager
						.getApplicationIcon(packageId);
				// Icons that are not BitmapDrawables are rejected rather than drawn into a bitmap.
				if (icon instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument of 100 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					return new ByteArrayInputStream(baos.toByteArray());
				} else {
					throw new IOException();
				}
			} catch (Exception e) {
				throw new IOException();
			}
		}

		return super.getStream(imageUri, extra);
	}

}
