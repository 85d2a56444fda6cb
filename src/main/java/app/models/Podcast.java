/*
 * Parses a podcast catalogue into Podcast items and groups them two ways: a flat category map and
 * a category-to-subcategory tree. Both are sorted by key because they are TreeMaps. Both public
 * parsers share one private pass that fills both maps and discards the one not asked for. That
 * pass also gives each audio item its mediaId. findBySearch walks the tree with matches to find an
 * audio item for a query.
 */
package app.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

/**
 * An item of a podcast catalogue {"podcasts": [...]}: an episode (media), an article (link), a
 * video link (videoUrl) or a show holding its own "episodes". Each item names its "category" and
 * optional "subcategory". Text fields are "" when absent.
 */
public class Podcast implements Serializable {

	public String title;
	public String subtitle;
	public String showName;
	public String description;
	public String shortDescription;
	public String longDescription;
	/** The audio or video file. */
	public String media;
	/** A web page, opened from the details page of an item without media. */
	public String link;
	/** media, else link: played (or opened) from a list when the item has no subcategory, else
	 * the item opens its details page. */
	public String url;
	/** What the player plays, the same as url. */
	public String streamUrl;
	/** Opened as a video link by lists, for items without url nor episodes. */
	public String videoUrl;
	/** Contains "video" for video items. */
	public String type;
	public String subcategory;
	public String image;
	public String imageUrl;
	public String thumbnailUrl;
	public String coverUrl;
	public String fallbackImageUrl;
	public String categoryImageUrl;
	public String authToken;
	/** podcast_id~category~subcategory~index for audio items of a catalogue, the index counting
	 * the audio items of the subcategory (Android Auto's media id); else "". */
	public String mediaId = "";
	/** The episode's own song, or null. */
	public SongInfo songInfo;
	private final ArrayList<Podcast> episodes = new ArrayList<>();

	private Podcast(JSONObject o) throws JSONException {
		title = o.optString("title");
		subtitle = o.optString("subtitle");
		subcategory = o.optString("subcategory");
		// subcategory is read first so that it can be showName's fallback; description is read
		// first for the same reason, as longDescription's fallback.
		showName = o.optString("showName", subcategory);
		description = o.optString("description");
		shortDescription = o.optString("shortDescription");
		longDescription = o.optString("longDescription", description);
		media = o.optString("media");
		link = o.optString("link");
		// url and streamUrl get the same value: media when present, else link, else "".
		url = streamUrl = media.equals("") ? link : media;
		videoUrl = o.optString("videoUrl");
		type = o.optString("type");
		imageUrl = o.optString("imageUrl");
		image = o.optString("image", imageUrl);
		thumbnailUrl = o.optString("thumbnailUrl");
		coverUrl = o.optString("coverUrl");
		fallbackImageUrl = o.optString("fallbackImageUrl");
		categoryImageUrl = o.optString("categoryImageUrl");
		authToken = o.optString("authToken");
		// The nested value is parsed only when it is a JSON object, and SongInfo.fromJson receives
		// TRUE as its boolean argument.
		if (o.optJSONObject("songInfo") != null) songInfo = SongInfo.fromJson(o.getJSONObject("songInfo"), Boolean.TRUE);
		JSONArray list = o.optJSONArray("episodes");
		for (int i = 0; list != null && i < list.length(); i++) {
			// Episodes are full Podcast items parsed recursively, so an episode can hold episodes.
			// They never enter the category maps and so keep an empty mediaId.
			episodes.add(new Podcast(list.getJSONObject(i)));
		}
	}

	public ArrayList<Podcast> getEpisodes() {
		return episodes;
	}

	/** Category (default "Podcast") -> its items, in catalogue order. */
	public static TreeMap<String, ArrayList<Podcast>> parseCategories(JSONObject json) throws JSONException {
		TreeMap<String, ArrayList<Podcast>> categories = new TreeMap<>();
		// The tree built here is thrown away, but the pass still sets mediaId on every audio item.
		parse(json, categories, new TreeMap<>());
		return categories;
	}

	/** Category -> subcategory (the category itself when the item has none) -> its items. */
	public static TreeMap<String, TreeMap<String, ArrayList<Podcast>>> parseCategoryTree(JSONObject json) throws JSONException {
		TreeMap<String, TreeMap<String, ArrayList<Podcast>>> tree = new TreeMap<>();
		parse(json, new TreeMap<>(), tree);
		return tree;
	}

	private static void parse(JSONObject json, TreeMap<String, ArrayList<Podcast>> categories,
							  TreeMap<String, TreeMap<String, ArrayList<Podcast>>> tree) throws JSONException {
		JSONArray items = json.getJSONArray("podcasts");
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			Podcast podcast = new Podcast(o);
			String category = o.optString("category", "Podcast");
			// Items without a subcategory are filed under their category name; e.g. category
			// "News" with no subcategory goes under "News" -> "News".
			String sub = podcast.subcategory.equals("") ? category : podcast.subcategory;
			categories.computeIfAbsent(category, k -> new ArrayList<>()).add(podcast);
			ArrayList<Podcast> list = tree.computeIfAbsent(category, k -> new TreeMap<>())
					.computeIfAbsent(sub, k -> new ArrayList<>());
			if (!podcast.type.contains("video")) {
				// Counts the audio items already in this subcategory list before the new item is
				// added, so indexes run 0, 1, 2 in catalogue order. E.g. items audio, video, audio
				// get ~0, no id, then ~1.
				int index = 0;
				for (Podcast other : list) if (!other.type.contains("video")) index++;
				podcast.mediaId = "podcast_id~" + category + "~" + sub + "~" + index;
			}
			list.add(podcast);
		}
	}

	/** True when every word of the query is found in the text, ignoring case. */
	public static boolean matches(String query, String text) {
		if (text == null) return false;
		String lower = text.toLowerCase(Locale.ROOT);
		// Words are compared with contains, so parts of words also match; e.g. the query "morning
		// news" matches "The Morning News Show" but not "Morning Show".
		for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
			if (!lower.contains(word)) return false;
		}
		return true;
	}

	/** The first audio item whose show name and title together match the query, else null. */
	public static Podcast findBySearch(TreeMap<String, TreeMap<String, ArrayList<Podcast>>> catalog, String query) {
		for (TreeMap<String, ArrayList<Podcast>> subcategories : catalog.values()) {
			for (ArrayList<Podcast> podcasts : subcategories.values()) {
				for (Podcast podcast : podcasts) {
					// Search order is category key order, then subcategory key order, then
					// catalogue order within a list. Show name and title are joined with a space
					// so that words from both count.
					if (!podcast.type.contains("video") && matches(query, podcast.showName + " " + podcast.title)) {
						return podcast;
					}
				}
			}
		}
		return null;
	}
}
