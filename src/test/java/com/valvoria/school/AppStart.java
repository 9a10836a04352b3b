/*
 * Starts a local StationServer for stubs/server/www on port 8765 and gives every MediaPlayer data
 * source a fixed length. It then builds HomeActivity, runs the queued main-looper work, walks the
 * decor view to print the visible text and renders the view to a PNG. The server is stopped in a
 * finally, even when setup or drawing fails.
 */
package com.valvoria.school;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvoria.school.stubs.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** The README's start command: runs the app from its LAUNCHER screen, prints what it shows and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		StationServer server = new StationServer(8765, new File("stubs/server/www"));
		server.start();
		try {
			// The device's part: Robolectric's MediaPlayer is told each data source's length.
			ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
				@Override
				public ShadowMediaPlayer.MediaInfo get(DataSource source) {
					// A 60000 ms duration and a 10 ms preparation delay for every source.
					return new ShadowMediaPlayer.MediaInfo(60000, 10);
				}
			});
			Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			// Runs the tasks posted to the main looper during setup, so the view tree is read
			// after them.
			ShadowLooper.idleMainLooper();
			View root = home.getWindow().getDecorView();
			StringBuilder text = new StringBuilder();
			collect(root, text);
			System.out.println("Screen " + home.getTitle() + ":\n" + text);
			// Math.max keeps a 1x1 bitmap when layout left the root at size 0, since createBitmap
			// rejects zero sizes.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/start.png");
			// The target folder must already exist, because FileOutputStream creates no folders.
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Wrote " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static void collect(View view, StringBuilder text) {
		// Visits depth-first and prints only shown, non-empty text views, each indented by two
		// spaces.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			text.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
