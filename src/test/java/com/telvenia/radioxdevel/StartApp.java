/*
 * Launches the app under Robolectric with native graphics at a fixed 411×820 dp window, then reads
 * the screen as it stands once the wait ends. The visible texts are printed depth-first, and the
 * decor view is rendered into a bitmap that is written out as a PNG.
 */
package com.telvenia.radioxdevel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (not part of the test run): launches MainActivity against the backend
 * stand-in, prints the texts the screen shows and saves target/start-screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		MainActivity activity = startApp();
		// The condition never becomes true, so this always waits as long as waitFor allows, which
		// gives start-up loading time to settle before the screen is read.
		waitFor(() -> false);
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen texts:");
		print(root);
		// The bitmap takes the decor view's laid-out size, so the view must already have been
		// measured and laid out, or the width and height would be zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start-screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * The walk is depth-first in child order. A view that is not shown returns at once, so its
	 * whole subtree is skipped, and TextViews with empty text print nothing.
	 */
	private static void print(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
