/*
 * Models one configuration entry and reads it from JSON using only optional lookups, so parse
 * never throws on a missing key; missing values become empty strings or false. The social links
 * feed getDashboardButtons, which puts the five networks first and then the section's own buttons.
 * Logo and background bitmaps are downloaded on first use and cached. They are transient, so they
 * are not serialized with the object and load again after deserialization.
 */
package app.models;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

import app.utils.BitmapLoader;

/**
 * One entry of the configuration: a live channel ("AudioLive", "VideoLive") or a menu section
 * ("Podcast", "News", "Social"...), told apart by type. Text and URL fields are "" when absent.
 */
public class RadioChannel implements Serializable {

	public String type;
	public String name;
	public String title;
	public String subtitle;
	public String streamUrl;
	public String url;
	public String podcastUrl;
	public String newsUrl;
	public String scheduleUrl;
	public String metadataProviderUrl;
	public String logoUrl;
	public String backgroundUrl;
	/** "bgOnair" shows the background as it is; any other value blurs it. */
	public String backgroundMode;
	/** Sent as id with the song-info lookup. */
	public String songInfoId;
	public boolean metadataEnabled;
	public boolean showCovers;
	public boolean hideInfo;
	public boolean tvEnabled;
	public boolean gridLayout;

	private String facebookId;
	private String facebookUrl;
	private String instagramUrl;
	private String youtubeUrl;
	private String twitterUrl;
	private String tiktokUrl;
	/** A "Social" section's further dashboard buttons: "buttons": [{"type", "value", "label"}]. */
	private final ArrayList<DashboardButtonItem> buttons = new ArrayList<>();

	private transient Bitmap logo;
	private transient Bitmap background;

	static RadioChannel parse(JSONObject o) {
		RadioChannel channel = new RadioChannel();
		channel.type = o.optString("type");
		channel.name = o.optString("name");
		// Read after name so that a missing title repeats the name.
		channel.title = o.optString("title", channel.name);
		channel.subtitle = o.optString("subtitle");
		channel.streamUrl = o.optString("streamUrl");
		channel.url = o.optString("url");
		channel.podcastUrl = o.optString("podcastUrl");
		channel.newsUrl = o.optString("newsUrl");
		channel.scheduleUrl = o.optString("scheduleUrl");
		channel.metadataProviderUrl = o.optString("metadataProviderUrl");
		channel.logoUrl = o.optString("logoUrl");
		channel.backgroundUrl = o.optString("backgroundUrl");
		channel.backgroundMode = o.optString("backgroundMode");
		channel.songInfoId = o.optString("songInfoId");
		channel.metadataEnabled = o.optBoolean("metadataEnabled");
		channel.showCovers = o.optBoolean("showCovers");
		channel.hideInfo = o.optBoolean("hideInfo");
		channel.tvEnabled = o.optBoolean("tvEnabled");
		channel.gridLayout = o.optBoolean("gridLayout");
		channel.facebookId = o.optString("facebookId");
		// The JSON keys are the bare network names, e.g. "facebook", while the fields carry a Url
		// suffix.
		channel.facebookUrl = o.optString("facebook");
		channel.instagramUrl = o.optString("instagram");
		channel.youtubeUrl = o.optString("youtube");
		channel.twitterUrl = o.optString("twitter");
		channel.tiktokUrl = o.optString("tiktok");
		JSONArray buttons = o.optJSONArray("buttons");
		for (int i = 0; buttons != null && i < buttons.length(); i++) {
			JSONObject b = buttons.optJSONObject(i);
			// Each button keeps type, value and label as strings, "" when missing, in array order.
			channel.buttons.add(DashboardButtonItem.DashboardButtonBuilder.withType(b.optString("type"))
					.value(b.optString("value")).label(b.optString("label")).build());
		}
		return channel;
	}

	/** Downloads the logo once (blocking, at most 5 s) and keeps it; null when it can't be had. */
	public Bitmap getLogo() {
		// A failed load leaves logo null, so the next call tries the download again.
		if (logo == null) logo = BitmapLoader.load(logoUrl);
		return logo;
	}

	/** The background image, or the logo when the channel has none. */
	public Bitmap getBackground() {
		// With no backgroundUrl the logo is returned and cached in logo, while background stays
		// null.
		if (backgroundUrl.equals("")) return getLogo();
		if (background == null) background = BitmapLoader.load(backgroundUrl);
		return background;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public String getFacebookUrl() {
		return facebookUrl;
	}

	public String getInstagramUrl() {
		return instagramUrl;
	}

	public String getYoutubeUrl() {
		return youtubeUrl;
	}

	public String getTwitterUrl() {
		return twitterUrl;
	}

	public String getTiktokUrl() {
		return tiktokUrl;
	}

	/** One button per social network, its link as value (the dashboard skips those without one), then the configured buttons. */
	public ArrayList<DashboardButtonItem> getDashboardButtons() {
		// types and values are parallel arrays: index i of one must match index i of the other,
		// and this order is the order of the returned list.
		String[] types = {"facebook", "instagram", "youtube", "twitter", "tiktok"};
		String[] values = {facebookUrl, instagramUrl, youtubeUrl, twitterUrl, tiktokUrl};
		ArrayList<DashboardButtonItem> buttons = new ArrayList<>();
		for (int i = 0; i < types.length; i++) {
			// Every network gets a button, even one with an empty link and no label; e.g. with
			// only instagram set, the five items have values "", the instagram link, "", "", "".
			buttons.add(DashboardButtonItem.DashboardButtonBuilder.withType(types[i]).value(values[i]).build());
		}
		// Adds the stored button objects themselves, so a change to a returned item also changes
		// this channel's button.
		buttons.addAll(this.buttons);
		return buttons;
	}
}
