/*
 * Builds the app's configuration model from one JSON object and answers lookups on it. parse fills
 * the channel and section lists through RadioChannel.parse. It builds Style, Settings,
 * RemoteConfig and MenuConfig from their sub-objects, using an empty object when one is missing so
 * every field takes its default. Channel queries filter the single channels list by type, and
 * sections are searched by type in list order. Logos are downloaded on first request and cached in
 * the instance; the current channel is a static shared by all instances.
 */
package app.models;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.utils.BitmapLoader;

/**
 * The app's configuration (config.json): the live channels, the menu sections, style, settings,
 * remote config and menu config.
 */
public class AppState {

	/** The channel last started. */
	public static RadioChannel currentChannel;

	/** Audio ("AudioLive") and video ("VideoLive") channels, in the configuration's order. */
	public ArrayList<RadioChannel> channels = new ArrayList<>();
	/** Menu sections, found by type through getSection. */
	public ArrayList<RadioChannel> sections = new ArrayList<>();
	public Settings settings;
	public RemoteConfig remoteConfig;
	public MenuConfig menuConfig;
	private Style style;
	private String appName;
	private String appDescription;
	private String slogan;
	private String logoUrl;
	private String channelsDialogTitle;
	private Bitmap logo;

	/**
	 * The channels array is required, and a missing one throws JSONException. The sections array
	 * and the string fields are optional; missing strings become empty strings.
	 */
	public static AppState parse(JSONObject json) throws JSONException {
		AppState state = new AppState();
		state.appName = json.optString("appName");
		state.appDescription = json.optString("appDescription");
		state.slogan = json.optString("slogan");
		state.logoUrl = json.optString("logoUrl");
		state.channelsDialogTitle = json.optString("channelsDialogTitle");
		JSONArray channels = json.getJSONArray("channels");
		for (int i = 0; i < channels.length(); i++) {
			state.channels.add(RadioChannel.parse(channels.getJSONObject(i)));
		}
		JSONArray sections = json.optJSONArray("sections");
		for (int i = 0; sections != null && i < sections.length(); i++) {
			state.sections.add(RadioChannel.parse(sections.getJSONObject(i)));
		}
		// object() substitutes an empty JSONObject, so these constructors never receive null and
		// fall back to their defaults.
		state.style = new Style(object(json, "style"));
		state.settings = new Settings(object(json, "settings"));
		state.remoteConfig = new RemoteConfig(object(json, "remoteConfig"));
		state.menuConfig = new MenuConfig(object(json, "menu"));
		return state;
	}

	private static JSONObject object(JSONObject json, String key) {
		JSONObject value = json.optJSONObject(key);
		return value != null ? value : new JSONObject();
	}

	public static void setCurrentChannel(RadioChannel channel) {
		currentChannel = channel;
	}

	/**
	 * getAllChannels and getChannels return the same live list, not a copy, so changes made by
	 * callers show in this state.
	 */
	public ArrayList<RadioChannel> getAllChannels() {
		return channels;
	}

	public ArrayList<RadioChannel> getChannels() {
		return channels;
	}

	/**
	 * Builds a new list on each call and keeps configuration order; e.g. channels [AudioLive A,
	 * VideoLive B, AudioLive C] give [A, C] for "AudioLive". The type comparison is exact and
	 * case-sensitive.
	 */
	private ArrayList<RadioChannel> channelsOfType(String type) {
		ArrayList<RadioChannel> list = new ArrayList<>();
		for (RadioChannel channel : channels) {
			if (channel.type.equals(type)) list.add(channel);
		}
		return list;
	}

	public ArrayList<RadioChannel> getAudioChannels() {
		return channelsOfType("AudioLive");
	}

	public ArrayList<RadioChannel> getVideoChannels() {
		return channelsOfType("VideoLive");
	}

	public Boolean hasAudioChannels() {
		return !getAudioChannels().isEmpty();
	}

	/** The first channel of the configuration. */
	public RadioChannel getDefaultChannel() {
		// Throws IndexOutOfBoundsException when the configuration has no channels.
		return channels.get(0);
	}

	/** The first menu section of the type, else null. */
	public RadioChannel getSection(String type) {
		for (RadioChannel section : sections) {
			if (section.type.equals(type)) return section;
		}
		return null;
	}

	public Style getStyle() {
		return style;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppDescription() {
		return appDescription;
	}

	/** The line shown under the title when nothing else is known, e.g. for podcasts. */
	public String getDefaultArtist() {
		return slogan;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getChannelsDialogTitle() {
		return channelsDialogTitle;
	}

	public boolean isFavoritesEnabled() {
		return settings.favoritesEnabled;
	}

	public boolean isNotificationEnabled() {
		return settings.notificationEnabled;
	}

	private Bitmap getLogo() {
		// The first call blocks while the image loads. A null result is not cached, so a failed
		// load is tried again on the next call.
		if (logo == null) logo = BitmapLoader.load(logoUrl);
		return logo;
	}

	/** The first video channel's logo, else the app's. */
	public Bitmap getVideoLogo() {
		ArrayList<RadioChannel> videos = getVideoChannels();
		// The app logo is used only when there is no video channel at all. A video channel whose
		// own logo fails to load gives null.
		return videos.isEmpty() ? getLogo() : videos.get(0).getLogo();
	}

	/** The podcast section's logo, else the app's. */
	public Bitmap getPodcastLogo() {
		RadioChannel podcast = getSection("Podcast");
		// An empty logoUrl on the section counts as no logo, so the app logo is used instead.
		return podcast != null && !podcast.logoUrl.equals("") ? podcast.getLogo() : getLogo();
	}

	/** Colours as ints; themeName "white" is the light theme; logoRotationMode 1 turns the logo. */
	public static class Style {
		public final String themeName;
		public final Integer logoRotationMode;
		public final int textColor;
		public final int titleTextColor;
		public final int darkTextColor;
		public final int menuItemColor;
		public final int iconColor;
		public final int focusColor;
		public final int accentColor;
		public final int dividerColor;
		public final int buttonTextColor;
		public final int buttonBackgroundColor;
		public final int progressColor;
		public final int playBarColor;

		Style(JSONObject o) {
			// Missing keys take the defaults below. A colour string that is present but cannot be
			// parsed makes Color.parseColor throw IllegalArgumentException out of parse.
			themeName = o.optString("themeName", "dark");
			// optInt gives 0 when the key is missing, which is not the rotating mode 1.
			logoRotationMode = o.optInt("logoRotationMode");
			textColor = color(o, "textColor", "#FFFFFF");
			titleTextColor = color(o, "titleTextColor", "#FFFFFF");
			darkTextColor = color(o, "darkTextColor", "#212121");
			menuItemColor = color(o, "menuItemColor", "#FFFFFF");
			iconColor = color(o, "iconColor", "#FFFFFF");
			focusColor = color(o, "focusColor", "#FFC107");
			accentColor = color(o, "accentColor", "#FFC107");
			dividerColor = color(o, "dividerColor", "#33FFFFFF");
			buttonTextColor = color(o, "buttonTextColor", "#FFFFFF");
			buttonBackgroundColor = color(o, "buttonBackgroundColor", "#1565C0");
			progressColor = color(o, "progressColor", "#FFC107");
			playBarColor = color(o, "playBarColor", "#0D47A1");
		}

		private static int color(JSONObject o, String key, String fallback) {
			return Color.parseColor(o.optString(key, fallback));
		}
	}

	/** songInfoMode "0" turns the song-info view off; mediaLayout 4 makes the media tab the dashboard;
	 * autoPlay starts a channel when it is chosen. */
	public static class Settings {
		public final String shareUrl;
		public final String videoShareUrl;
		public final String songInfoMode;
		public final int mediaLayout;
		public final boolean favoritesEnabled;
		public final boolean notificationEnabled;
		/** Hosts "A,B" are shown as "A - B". */
		public final boolean dashSeparator;
		public final boolean autoPlay;

		Settings(JSONObject o) {
			shareUrl = o.optString("shareUrl");
			videoShareUrl = o.optString("videoShareUrl");
			// Defaults to "0", so the song-info view is off unless configured.
			songInfoMode = o.optString("songInfoMode", "0");
			// Missing numbers and booleans default to 0 and false. The dashboard layout,
			// favourites, notifications, the dash separator and auto-play are therefore all off
			// unless set.
			mediaLayout = o.optInt("mediaLayout");
			favoritesEnabled = o.optBoolean("favoritesEnabled");
			notificationEnabled = o.optBoolean("notificationEnabled");
			dashSeparator = o.optBoolean("dashSeparator");
			autoPlay = o.optBoolean("autoPlay");
		}
	}

	/** The flat remote config object: texts, switches, service URLs and "BASSConfig". */
	public static class RemoteConfig {
		private final JSONObject json;

		RemoteConfig(JSONObject json) {
			// Keeps the given object as it is, so getJson exposes this same instance. An absent
			// remoteConfig yields an empty object.
			this.json = json;
		}

		public JSONObject getJson() {
			return json;
		}
	}

	/** menuType 1, 2, 3, 5 open the schedule first, 4 the podcast categories, others the menu. */
	public static class MenuConfig {
		public final int menuType;

		MenuConfig(JSONObject o) {
			// 0 when menu or menuType is absent, which falls into the "others" case.
			menuType = o.optInt("menuType");
		}
	}
}
