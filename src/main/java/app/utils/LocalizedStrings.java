/*
 * Reads texts, feature switches and service URLs from the remote config JSON held by the
 * application's configuration, and builds request URLs from them. Every call fetches the JSON
 * again through config(), so values always follow the config currently loaded.
 */
package app.utils;

import android.net.Uri;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONObject;

import app.models.RadioChannel;

/**
 * Texts, switches and service URLs of the configuration's remote config (a flat JSON object).
 */
public class LocalizedStrings {

	private static JSONObject config() {
		return RadioTelveniaApplication.getAppConfig().remoteConfig.getJson();
	}

	/** The remote config's string for key, "" when missing. */
	public static String get(String key) {
		return config().optString(key, "");
	}

	public static boolean isAdvertisingEnabled() {
		// A missing key counts as switched off; the same holds for the other switches below.
		return config().optBoolean("advertising_enabled", false);
	}

	public static boolean isVastEnabled() {
		return config().optBoolean("vast_enabled", false);
	}

	public static boolean isVideoEnabled() {
		return config().optBoolean("video_enabled", false);
	}

	public static String getVastTagUrl() {
		return get("vast_tag_url");
	}

	public static String getStreamUrl(RadioChannel channel) {
		return channel.streamUrl;
	}

	public static String getSongInfoUrl(String artist, String title, String id) {
		// Uri.Builder percent-encodes each value, so an artist such as "AC/DC" is sent as
		// "AC%2FDC", and the parameters are appended after any query the base URL already has.
		return Uri.parse(get("song_info_url")).buildUpon().appendQueryParameter("artist", artist)
				.appendQueryParameter("title", title).appendQueryParameter("id", id).build().toString();
	}

	/** The page a shared song links to. */
	public static String buildShareUrl(String id, String artist, String title, String coverUrl) {
		return Uri.parse(get("share_song_url")).buildUpon().appendQueryParameter("id", id).appendQueryParameter("artist", artist)
				.appendQueryParameter("title", title).appendQueryParameter("cover", coverUrl).build().toString();
	}

	/** The shortener request for a Base64 encoded link; it answers {"shortUrl":"..."}. */
	public static String getShortenerUrl(String encodedLink) {
		return Uri.parse(get("shortener_url")).buildUpon().appendQueryParameter("link", encodedLink).build().toString();
	}
}
