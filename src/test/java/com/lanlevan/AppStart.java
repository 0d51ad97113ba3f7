/*
 * A single test that launches the app through AppHost.launch, prints the visible texts of its
 * window and of any showing dialog, and saves the combined picture as a PNG. NATIVE graphics mode
 * makes drawing produce real pixels. The qualifiers fix a 400x700 dp screen at xhdpi density.
 */
package com.lanlevan;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn -q test -Pstart): starts the app under Robolectric from its manifest,
 * with the SoundCloud stand-in running, prints the texts of its first screen and writes it to
 * target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		HomeActivity activity = AppHost.launch().get();
		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName() + " ==");
		for (String text : AppHost.texts(screen)) {
			System.out.println(text);
		}
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		// Only the latest dialog is checked. It has its own window, so it is drawn separately onto
		// the same canvas.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			System.out.println("== dialog ==");
			for (String text : AppHost.texts(dialogView)) {
				System.out.println(text);
			}
			// Centers the dialog: an 800 px wide screen and a 600 px wide dialog shift it right by
			// 100 px.
			canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		File png = new File("target/first-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to " + png.getAbsolutePath() + " ==");
	}
}
