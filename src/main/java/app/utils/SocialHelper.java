/*
 * Opens social pages through ACTION_VIEW intents using the Context given at construction; a URL
 * that no installed app can handle is logged and ignored.
 */
package app.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the radio's social pages in their apps, or in the browser when the app is missing.
 */
public class SocialHelper {

	private static final String TAG = SocialHelper.class.getSimpleName();

	private final Context context;

	public SocialHelper(Context context) {
		this.context = context;
	}

	private boolean open(String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, e.toString());
			// The false result is what lets openFacebook fall back to the web page.
			return false;
		}
	}

	/** The Facebook app opens the page by id; without it the page url opens. */
	public void openFacebook(String id, String url) {
		if (id == null || id.equals("") || !open("fb://page/" + id)) {
			open(url);
		}
	}

	public void openInstagram(String url) {
		open(url);
	}

	public void openYoutube(String url) {
		open(url);
	}

	public void openTwitter(String url) {
		open(url);
	}

	public void openTiktok(String url) {
		open(url);
	}

	/** Chat with the studio's WhatsApp number, the remote config's "whatsapp". */
	public void openWhatsapp() {
		// Keeps only the digits, e.g. "+12 34-56" becomes "123456", as the wa.me path takes the
		// number as digits alone.
		open("https://wa.me/" + LocalizedStrings.get("whatsapp").replaceAll("[^0-9]", ""));
	}
}
