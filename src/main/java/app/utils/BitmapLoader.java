/*
 * Static helpers used across screens: a Picasso square crop for covers, a blocking image download
 * with a timeout, JSON and HTML text helpers, dp-to-pixel conversion, a snackbar, a GIF URL test
 * and a connectivity check. The only shared state is the single crop transformation.
 */
package app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Transformation;
import com.telvenia.radioxdevel.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Image, text and device helpers shared by the screens.
 */
public class BitmapLoader {

	private static final String TAG = BitmapLoader.class.getSimpleName();

	/** Crops covers to the centred square. */
	private static final Transformation coverTransformation = new Transformation() {
		@Override
		public Bitmap transform(Bitmap source) {
			int size = Math.min(source.getWidth(), source.getHeight());
			// The square side is the shorter edge and the crop is centred: a 300x200 source gives
			// size 200, x offset (300 - 200) / 2 = 50 and y offset 0.
			Bitmap output = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
			// createBitmap can hand back the source itself when the crop covers the whole image,
			// and recycling it then would free the bitmap being returned.
			if (output != source) {
				source.recycle();
			}
			return output;
		}

		@Override
		public String key() {
			// Picasso adds this key to its cache key, so cropped and uncropped copies of one image
			// are cached apart.
			return "cover";
		}
	};

	public static Transformation getCoverTransformation() {
		return coverTransformation;
	}

	/** Downloads the image on a worker thread, waiting for it at most 5 seconds; null on failure. */
	public static Bitmap load(final String url) {
		// A one-element array lets the lambda store its result, since captured locals must be
		// effectively final.
		final Bitmap[] result = new Bitmap[1];
		Thread thread = new Thread(() -> {
			try (InputStream in = new URL(url).openStream()) {
				result[0] = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		});
		thread.start();
		try {
			// Blocks the caller for up to 5000 ms; if the download has not finished by then, null
			// is returned while the worker thread carries on by itself.
			thread.join(5000);
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
		}
		return result[0];
	}

	public static Drawable getMenuItemBackground() {
		return new ColorDrawable(MainActivity.buttonBackgroundColor);
	}

	public static String htmlToText(String html) {
		return Html.fromHtml(html).toString();
	}

	/** An empty object when the text is no JSON object. */
	public static JSONObject parseJson(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
			return new JSONObject();
		}
	}

	public static int dpToPx(Context context, int dp) {
		// Example: 16 dp at density 2.75 gives 44.0, rounded to 44 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static void showSnackbar(Context context, View view, String message) {
		Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
	}

	public static boolean isGifUrl(String url) {
		// Drops the query string and ignores case: "a/B.GIF?s=1" becomes "a/b.gif", which ends
		// with ".gif"; null gives false.
		return url != null && url.toLowerCase(Locale.ROOT).split("\\?")[0].endsWith(".gif");
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as offline.
		return info != null && info.isConnected();
	}
}
