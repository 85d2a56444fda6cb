/*
 * Starts one disk-cached Volley RequestQueue at process start and requests the configuration at
 * once, exposing the parsed AppState through static and instance getters. The getters dereference
 * appState, so they are usable only after initStatus has become DONE. Code that needs the
 * configuration registers with whenInitialized, which queues the callback while loading and runs
 * it immediately otherwise. Volley delivers responses on the main thread, so finishInit and the
 * listener list are touched from one thread as long as whenInitialized is also called there.
 */
package com.telvenia.radioxdevel;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.telvenia.donboscomadagascar.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.fragments.PlayFragment;
import app.models.AppState;
import app.models.Podcast;
import app.models.RadioChannel;

/**
 * Loads the app's configuration JSON at start from the backend named by the config_url setting,
 * holds its channels and sections, and sends every request through one Volley queue. Analytics
 * calls are written as log lines.
 */
public class RadioTelveniaApplication extends Application {

	/**
	 * ERROR covers both a failed request and JSON that AppState.parse rejects.
	 */
	public enum InitStatus { LOADING, DONE, ERROR }

	private static final String TAG = RadioTelveniaApplication.class.getSimpleName();

	/**
	 * Read without locking from any thread; it is the only signal of whether appState may be used.
	 */
	public static volatile InitStatus initStatus = InitStatus.LOADING;
	public static Podcast currentPodcast;

	private static RadioTelveniaApplication instance;
	/**
	 * Null until the first successful parse; a later failed load keeps the previous value.
	 */
	private static AppState appState;
	private RequestQueue requestQueue;
	/**
	 * Callbacks waiting on the current load; emptied each time a load finishes.
	 */
	private final ArrayList<Runnable> initListeners = new ArrayList<>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Responses are cached on disk under the app's cache directory; start() must run before
		// requests are dispatched.
		requestQueue = new RequestQueue(new DiskBasedCache(getCacheDir()), new BasicNetwork(new HurlStack()));
		requestQueue.start();
		// Runs last so requestJson finds instance and requestQueue already set.
		loadConfiguration();
	}

	public static RadioTelveniaApplication getInstance() {
		return instance;
	}

	/** Requests the configuration; listeners given to whenInitialized run once it is DONE or ERROR. */
	public void loadConfiguration() {
		// Resetting to LOADING makes whenInitialized queue again during a reload; listeners that
		// already ran are not repeated.
		initStatus = InitStatus.LOADING;
		requestJson(getString(R.string.config_url), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					appState = AppState.parse(response);
					finishInit(InitStatus.DONE);
				} catch (JSONException e) {
					Log.e(TAG, "configuration: " + e);
					finishInit(InitStatus.ERROR);
				}
			}
		}, error -> {
			Log.e(TAG, "configuration: " + error);
			finishInit(InitStatus.ERROR);
		});
	}

	private void finishInit(InitStatus status) {
		initStatus = status;
		// Copies and clears before running, so a listener that calls whenInitialized or starts
		// another load adds to a fresh list rather than the one being iterated.
		ArrayList<Runnable> listeners = new ArrayList<>(initListeners);
		initListeners.clear();
		for (Runnable listener : listeners) listener.run();
	}

	public void whenInitialized(Runnable listener) {
		// Any finished status, ERROR included, runs the listener at once, so listeners must check
		// initStatus themselves.
		if (initStatus == InitStatus.LOADING) initListeners.add(listener);
		else listener.run();
	}

	public static void requestJson(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// Needs onCreate to have set instance; a null request body makes Volley send a GET.
		instance.requestQueue.add(new JsonObjectRequest(url, null, listener, errorListener));
	}

	public static void requestString(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		instance.requestQueue.add(new StringRequest(url, listener, errorListener));
	}

	public static AppState getAppState() {
		return appState;
	}

	/**
	 * Same object as getAppState.
	 */
	public static AppState getAppConfig() {
		return appState;
	}

	public static int getScreenWidth() {
		// Width in pixels of the whole display from system resources, not of the app's window.
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	/**
	 * Analytics events only reach Logcat at info level.
	 */
	public static void logEvent(String event) {
		Log.i(TAG, "event " + event);
	}

	public static void trackEvent(String event) {
		logEvent(event);
	}

	public static void trackScreen(String screen) {
		logEvent(screen);
	}

	public static void logEventWithParams(String event, Bundle params) {
		Log.i(TAG, "event " + event + " " + params);
	}

	public ArrayList<RadioChannel> getChannels() {
		return appState.getAllChannels();
	}

	public RadioChannel getRadioChannel() {
		return appState.getDefaultChannel();
	}

	public String getCurrentArtist() {
		// Title of the channel the play page last selected, else the app name from the
		// configuration.
		return PlayFragment.currentChannel != null ? PlayFragment.currentChannel.title : appState.getAppName();
	}

	public RadioChannel getLastSongs() {
		// Each section is looked up by a fixed key; what an absent key returns is up to AppState.
		return appState.getSection("LastSongs");
	}

	public RadioChannel getPlanning() {
		return appState.getSection("Planning");
	}

	public RadioChannel getNews() {
		return appState.getSection("News");
	}

	public RadioChannel getPodcast() {
		return appState.getSection("Podcast");
	}

	public RadioChannel getPodcastChannel() {
		return getPodcast();
	}

	public RadioChannel getMainPodcastChannel() {
		return getPodcast();
	}

	public RadioChannel getHtmlSection() {
		return appState.getSection("Html");
	}

	public RadioChannel getVideoPodcast() {
		return appState.getSection("VideoPodcast");
	}

	public RadioChannel getVideoPodcastChannel() {
		return getVideoPodcast();
	}

	public RadioChannel getJsonFeed1() {
		return appState.getSection("JsonFeed1");
	}

	public RadioChannel getJsonFeed2() {
		return appState.getSection("JsonFeed2");
	}

	public RadioChannel getFrequencyChannel() {
		return appState.getSection("Frequencies");
	}

	public RadioChannel getSocialChannel() {
		return appState.getSection("Social");
	}

	public AppState.MenuConfig getMenuConfig() {
		return appState.menuConfig;
	}

	public AppState.Settings getSettings() {
		return appState.settings;
	}

	/** The channel logo once the play page has loaded it, else null. */
	public Bitmap getCachedBitmap() {
		return PlayFragment.defaultCoverBitmap;
	}

	public Bitmap getDefaultBitmap() {
		// Decodes the launcher icon again on every call, so the Logo and Cover variants each get a
		// newly decoded bitmap.
		return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
	}

	public Bitmap getDefaultLogo() {
		return getDefaultBitmap();
	}

	public Bitmap getDefaultCover() {
		return getDefaultBitmap();
	}
}
