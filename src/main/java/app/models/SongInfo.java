/*
 * Models a song parsed from the server's JSON and keeps a list of favourites on the device.
 * fromJson and parseList turn server objects into SongInfo, and withCoverUrl and the Builder make
 * copies. Favourites live in one private SharedPreferences file whose keys are "artist - title"
 * and whose values are the song's JSON. So addToFavorites, removeFromFavorites and isFavorite all
 * go through key(), and getFavorites reads each stored value back through fromJson, marking every
 * song shareable.
 */
package app.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A song: {"artist", "title", "album", "year", "coverUrl"}. Favourites are kept on the device in
 * the shared preferences "favorites", one JSON entry per artist and title.
 */
public class SongInfo implements Serializable {

	private static final String FAVORITES = "favorites";

	public String artist;
	public String title;
	public String album = "";
	public String year = "";
	public String coverUrl = "";
	public boolean shareable;

	/** artist and title are required; the rest is "" when absent. */
	public static SongInfo fromJson(JSONObject json, Boolean shareable) throws JSONException {
		SongInfo song = new SongInfo();
		song.artist = json.getString("artist");
		song.title = json.getString("title");
		song.album = json.optString("album");
		song.year = json.optString("year");
		song.coverUrl = json.optString("coverUrl");
		song.shareable = shareable;
		return song;
	}

	/** The songs of {"songs": [...]}, e.g. the last songs played. */
	public static ArrayList<SongInfo> parseList(JSONObject json) throws JSONException {
		JSONArray array = json.getJSONArray("songs");
		ArrayList<SongInfo> songs = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			songs.add(fromJson(array.getJSONObject(i), Boolean.TRUE));
		}
		return songs;
	}

	public SongInfo withCoverUrl(String coverUrl) {
		// Returns a new SongInfo and leaves this one unchanged; album, year and shareable are
		// copied by hand because the Builder sets only artist, title and cover.
		SongInfo song = Builder.create(artist, title).setCoverUrl(coverUrl).build();
		song.album = album;
		song.year = year;
		song.shareable = shareable;
		return song;
	}

	private String key() {
		// Example: artist "Abba" and title "SOS" give "Abba - SOS"; two songs with equal artist
		// and title share one favourite entry.
		return artist + " - " + title;
	}

	private JSONObject toJson() {
		try {
			return new JSONObject().put("artist", artist).put("title", title).put("album", album)
					.put("year", year).put("coverUrl", coverUrl);
		} catch (JSONException e) {
			// Only string values are put under fixed names, so the checked JSONException is not
			// expected here and is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	private static SharedPreferences favorites(Context context) {
		return context.getSharedPreferences(FAVORITES, Context.MODE_PRIVATE);
	}

	public boolean isFavorite() {
		// Uses the application object as the Context, so callers need none; only the presence of
		// the key is checked, not the stored JSON.
		return favorites(RadioTelveniaApplication.getInstance()).contains(key());
	}

	/** False when the song already is a favourite. */
	public boolean addToFavorites(Context context) {
		if (favorites(context).contains(key())) return false;
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a following contains() already sees the entry.
		favorites(context).edit().putString(key(), toJson().toString()).apply();
		return true;
	}

	/** False when the song is no favourite. */
	public boolean removeFromFavorites(Context context) {
		if (!favorites(context).contains(key())) return false;
		favorites(context).edit().remove(key()).apply();
		return true;
	}

	/** The favourite songs, by artist and title. */
	public static ArrayList<SongInfo> getFavorites(Context context) {
		// Copying into a TreeMap orders the entries by key, so the list comes out sorted by
		// "artist - title" in case-sensitive String order.
		TreeMap<String, ?> entries = new TreeMap<>(favorites(context).getAll());
		ArrayList<SongInfo> songs = new ArrayList<>();
		for (Object entry : entries.values()) {
			try {
				songs.add(fromJson(new JSONObject((String) entry), Boolean.TRUE));
			} catch (JSONException e) {
				android.util.Log.e(FAVORITES, e.toString());
			}
		}
		return songs;
	}

	public static class Builder {

		/**
		 * Each Builder owns one SongInfo and build() returns that same object, so setters called
		 * after build() change the song already handed out.
		 */
		private final SongInfo song = new SongInfo();

		public static Builder create(String artist, String title) {
			Builder builder = new Builder();
			builder.song.artist = artist;
			builder.song.title = title;
			return builder;
		}

		public Builder setCoverUrl(String coverUrl) {
			song.coverUrl = coverUrl;
			return this;
		}

		public SongInfo build() {
			return song;
		}
	}
}
