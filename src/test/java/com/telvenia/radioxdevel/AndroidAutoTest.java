/*
 * Drives the car media service under Robolectric the way a car would: it binds
 * MyAndroidAutoMusicService in car UI mode, calls the session's callback and onLoadChildren
 * directly, and reads the session's metadata and playback state by reflection. Each check polls
 * through await, which also creates PlayService whenever the code under test asks Android to start
 * it, because Robolectric only records started services. Tests either start cold with the
 * configuration reset to LOADING or wait for DONE first, and disconnectCar resets the shared
 * statics so tests do not depend on their order.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.BrowseResult;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.MediaBrowserServiceCompat.BrowserRoot;

import com.telvenia.radioxdevel.utils.MyBass;
import com.un4seen.bass.BASS;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import app.fragments.PlayFragment;
import app.fragments.PodcastDetailsFragment;
import app.models.Podcast;

public class AndroidAutoTest extends AppTest {

	/**
	 * Kept so disconnectCar can destroy the service after each test.
	 */
	private ServiceController<MyAndroidAutoMusicService> serviceController;
	private MyAndroidAutoMusicService service;

	/** The car connects: car UI mode, then the host binds the media browser service. */
	private MyAndroidAutoMusicService connectCar() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Set before the service is created and bound, so the mode is already in place while the
		// service starts.
		shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
		// Binding with the MediaBrowserServiceCompat action is how a media host connects.
		serviceController = Robolectric.buildService(MyAndroidAutoMusicService.class, new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)).create().bind();
		service = serviceController.get();
		// MyBass sets the stand-in's buffer from the first configuration only: 1 s of prebuffer keeps the tests short
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, 5000);
		return service;
	}

	/** Idles the main looper until the condition holds, starting PlayService when MyBass asks Android for it. */
	private boolean await(BooleanSupplier condition) {
		return waitFor(() -> {
			// Robolectric only records startService calls; each poll takes at most one recorded
			// intent off the queue.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null && started.getComponent().getClassName().equals(MyBass.PlayService.class.getName())) {
				// Creates and starts the service by hand; recorded intents for other services are
				// taken off the queue and dropped.
				Robolectric.buildService(MyBass.PlayService.class, started).create().startCommand(0, 1);
			}
			return condition.getAsBoolean();
		});
	}

	/** What the session holds (MediaSessionCompat keeps it in its implementation; Robolectric's controllers are not wired to it). */
	private Object session(String field) {
		try {
			return sessionField(field);
		} catch (ReflectiveOperationException e) {
			// Turns reflection failures into test failures so callers can use session() inside
			// lambdas.
			throw new AssertionError(e);
		}
	}

	private Object sessionField(String field) throws ReflectiveOperationException {
		Field sessionRef = MyAndroidAutoMusicService.class.getDeclaredField("mediaSession");
		sessionRef.setAccessible(true);
		Field implRef = MediaSessionCompat.class.getDeclaredField("mImpl");
		implRef.setAccessible(true);
		Object impl = implRef.get(sessionRef.get(service));
		// getDeclaredField sees only the class's own fields, so the search climbs to the
		// implementation's topmost class below Object, where the fields are read.
		Class<?> c = impl.getClass();
		while (c.getSuperclass() != Object.class) c = c.getSuperclass();
		Field stateRef = c.getDeclaredField(field);
		stateRef.setAccessible(true);
		return stateRef.get(impl);
	}

	private MediaSessionCompat.Callback car() {
		// Calling this callback plays the role of the car's buttons.
		return (MediaSessionCompat.Callback) session("mCallback");
	}

	private String meta(String key) {
		MediaMetadataCompat m = (MediaMetadataCompat) session("mMetadata");
		// Null while no metadata has been set.
		return m == null ? null : m.getString(key);
	}

	private int state() {
		PlaybackStateCompat s = (PlaybackStateCompat) session("mPlaybackState");
		// -1 means no playback state has been set; no PlaybackStateCompat state uses it.
		return s == null ? -1 : s.getState();
	}

	/** The process as a car starts it cold: no activity, and the configuration is still loading. */
	private static void coldStart() throws Exception {
		// Lets the load begun at application start finish first, so its late response cannot
		// overwrite the reset below.
		waitFor(() -> RadioTelveniaApplication.initStatus != RadioTelveniaApplication.InitStatus.LOADING);
		// With appState cleared and LOADING forced, the service sees an app with no configuration,
		// as after a fresh process start.
		setStatic(RadioTelveniaApplication.class, "appState", null);
		RadioTelveniaApplication.initStatus = RadioTelveniaApplication.InitStatus.LOADING;
	}

	@Test
	public void coldStartSelectsTheFirstChannelOnceConfigured() throws Exception {
		coldStart();
		connectCar();
		// Loading only after the car connects means the service has to wait for the configuration
		// before choosing a channel.
		RadioTelveniaApplication.getInstance().loadConfiguration();
		assertTrue(await(() -> "Radio Don Bosco".equals(meta(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))));
		assertEquals("Radio Don Bosco", channel());
	}

	@Test
	public void coldStartWithTheBackendDownEndsTheProcess() throws Exception {
		coldStart();
		// With the backend stopped, the load ends in ERROR.
		backend.BackendServer.stop();
		// Replacing the SecurityManager turns System.exit into an exception the test can catch;
		// checkPermission allows everything else, including putting the old manager back.
		SecurityManager system = System.getSecurityManager();
		try {
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(java.security.Permission permission) {
				}

				@Override
				public void checkExit(int status) {
					throw new SecurityException("exit " + status);
				}
			});
			SecurityException exit = assertThrows(SecurityException.class, () -> {
				connectCar();
				RadioTelveniaApplication.getInstance().loadConfiguration();
				// The condition never holds, so the lambda ends either with the exit exception or
				// when waitFor gives up, which fails assertThrows.
				waitFor(() -> false);
			});
			// Status 0: the process exits normally, not with an error code.
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(system);
			// Restarts the backend for later tests even when an assertion above fails.
			backend.BackendServer.start(8765, "backend/data");
		}
	}

	@After
	public void disconnectCar() {
		// Frees the stream so the next test starts with nothing playing.
		BASS.BASS_StreamFree(MyBass.getStreamHandle());
		if (RadioTelveniaApplication.getAppConfig() != null) {
			// Restores the network buffer from the configuration's BASSConfig NetBuffer, undoing
			// the 5000 set by connectCar; skipped when no configuration is loaded.
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, RadioTelveniaApplication.getAppConfig().remoteConfig.getJson().optJSONObject("BASSConfig").optInt("NetBuffer"));
		}
		// Null when the test never connected.
		if (serviceController != null) serviceController.destroy();
		// These statics outlive a test and would carry its channel, episode and playback flags
		// into the next one.
		MyAndroidAutoMusicService.carUiMode = false;
		MyAndroidAutoMusicService.currentMediaId = "";
		MyAndroidAutoMusicService.lastPlaybackState = -1;
		MyAndroidAutoMusicService.cachedArtist = MyAndroidAutoMusicService.cachedTitle = MyAndroidAutoMusicService.cachedAlbum = "";
		PlayFragment.currentChannel = null;
		PlayFragment.currentSong = null;
		PodcastDetailsFragment.podcastList = null;
		PodcastDetailsFragment.podcastIndex = 0;
		MyBass.serviceActive = MyBass.playbackFlag = MyBass.endSyncEnabled = false;
	}

	private void play(String mediaId) throws Exception {
		car().onPlayFromMediaId(mediaId, null);
		// Runs posted main-thread work so the selection has happened before the caller asserts;
		// playback itself still needs await.
		idle();
	}

	private static boolean playing() {
		// True only while the current stream is reported as playing; paused, stopped or stalled
		// all count as not playing.
		return BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
	}

	private static String channel() {
		return PlayFragment.currentChannel == null ? null : PlayFragment.currentChannel.name;
	}

	private static String episode() {
		return RadioTelveniaApplication.currentPodcast == null ? null : RadioTelveniaApplication.currentPodcast.title;
	}

	private List<MediaBrowserCompat.MediaItem> browse(String parentId) {
		BrowseResult result = new BrowseResult();
		service.onLoadChildren(parentId, result);
		// items stays null if the service has not sent its result by the time onLoadChildren
		// returns.
		return result.items;
	}

	private static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
		List<String> ids = new ArrayList<>();
		for (MediaBrowserCompat.MediaItem item : items) ids.add(item.getMediaId());
		return ids;
	}

	private void connectWhenConfigured() throws Exception {
		// Waits for the load begun at application start, unlike the cold-start tests.
		assertTrue(waitFor(() -> RadioTelveniaApplication.initStatus == RadioTelveniaApplication.InitStatus.DONE));
		connectCar();
		// The service selects a channel once configured; await also starts PlayService if it is
		// requested.
		assertTrue(await(() -> PlayFragment.currentChannel != null));
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, 5000); // after the player's init
	}

	/** Waits for the podcast catalogue the root browse asks for. */
	private void loadPodcasts() {
		browse(service.onGetRoot("com.google.android.projection.gearhead", 1, null).getRootId());
		// Each poll browses again, since one browse returns only what has arrived so far.
		assertTrue(waitFor(() -> browse("radioxdevel_podcasts_id").size() > 0));
	}

	@Test
	public void carConnectionClosesThePhoneAndSelectsTheFirstChannel() throws Exception {
		MainActivity activity = startApp();
		// the phone was on the second channel
		PlayFragment.currentChannel = RadioTelveniaApplication.getInstance().getChannels().get(1);
		connectCar();
		// The phone's activity is finished as soon as the car connects.
		assertTrue(activity.isFinishing());
		assertNotNull(MyBass.instance);
		Field bassSession = MyBass.class.getDeclaredField("mediaSession");
		bassSession.setAccessible(true);
		// Same token: MyBass and the car service share one session, so the car's controls reach
		// the player.
		assertEquals(service.getSessionToken(), ((MediaSessionCompat) bassSession.get(null)).getSessionToken());
		// The first channel is chosen whatever the phone had selected.
		assertTrue(await(() -> "Radio Don Bosco".equals(channel())));
		assertEquals("Radio Don Bosco", meta(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
		assertEquals("Ny feo mitondra fanantenana", meta(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
		// Selected but not started: playback waits for a play command.
		assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
	}

	@Test
	public void carTakesOverThePhonesPlayerAndPlaysOnceThePhoneIsDestroyed() throws Exception {
		startApp();
		connectCar();
		assertTrue(await(() -> "Radio Don Bosco".equals(meta(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))));
		controller.pause().stop().destroy(); // then Android destroys the finished activity
		// Cleared so nothing later uses the destroyed activity.
		controller = null;
		loadPodcasts();
		// Channel media ids are list positions, so "1" is the second channel.
		play("1");
		assertTrue(await(AndroidAutoTest::playing));
		// Episode ids join series, category and position with "~": series Faith, category Sunday
		// Homily, position 1.
		play("podcast_id~Faith~Sunday Homily~1");
		assertTrue(await(() -> "Walking together".equals(episode()) && playing()));
	}

	@Test
	public void browsingListsChannelsSeriesCategoriesAndEpisodes() throws Exception {
		connectWhenConfigured();
		BrowserRoot root = service.onGetRoot("com.google.android.projection.gearhead", 1, null);
		// The root has two children: the channel list and the podcast series.
		assertEquals(Arrays.asList("radioxdevel_channels_id", "radioxdevel_podcasts_id"), ids(browse(root.getRootId())));
		List<MediaBrowserCompat.MediaItem> channels = browse("radioxdevel_channels_id");
		assertEquals(Arrays.asList("0", "1", "2"), ids(channels));
		assertEquals("RDB Youth", channels.get(1).getDescription().getTitle().toString());
		for (MediaBrowserCompat.MediaItem item : channels) {
			assertTrue(item.isPlayable());
			// Every channel must carry an icon bitmap for the car's list.
			assertNotNull(item.getDescription().getIconBitmap());
		}
		assertTrue(waitFor(() -> browse("radioxdevel_podcasts_id").size() > 0));
		assertEquals(Arrays.asList("podcast_series_id~Faith", "podcast_series_id~Youth"), ids(browse("radioxdevel_podcasts_id")));
		assertEquals(Arrays.asList("podcast_category_id~Youth~Music Corner", "podcast_category_id~Youth~Youth Talk"), ids(browse("podcast_series_id~Youth")));
		// Marks episode 1 as current so its listing carries a playback-status extra, and episode 0
		// carries none.
		MyAndroidAutoMusicService.currentMediaId = "podcast_id~Youth~Youth Talk~1";
		List<MediaBrowserCompat.MediaItem> episodes = browse("podcast_category_id~Youth~Youth Talk");
		// the festival video is left out
		assertEquals(Arrays.asList("podcast_id~Youth~Youth Talk~0", "podcast_id~Youth~Youth Talk~1"), ids(episodes));
		assertEquals("Volunteering", episodes.get(1).getDescription().getTitle().toString());
		assertNull(episodes.get(0).getDescription().getExtras());
		assertEquals(1, episodes.get(1).getDescription().getExtras().getInt("android.media.extra.PLAYBACK_STATUS"));
		// an unknown category lists nothing
		assertEquals(0, browse("podcast_category_id~Youth~Cooking").size());
	}

	@Test
	public void playsAChannelAndAnEpisodeByMediaId() throws Exception {
		connectWhenConfigured();
		loadPodcasts();
		// The channel changes as soon as the posted work has run; the stream starts later.
		play("1");
		assertEquals("RDB Youth", channel());
		assertTrue(await(AndroidAutoTest::playing));
		play("podcast_id~Faith~Sunday Homily~1");
		assertTrue(await(() -> "Walking together".equals(meta(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))));
		assertTrue(await(AndroidAutoTest::playing));
		assertEquals("Sunday Homily", meta(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
		assertEquals("podcast_id~Faith~Sunday Homily~1", meta(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
		// an unknown episode changes nothing
		play("podcast_id~Faith~Cooking~0");
		assertEquals("Walking together", episode());
		assertTrue(playing());
	}

	@Test
	public void searchPlaysChannelThenFuzzyChannelThenPodcastElseDefault() throws Exception {
		connectWhenConfigured();
		loadPodcasts();
		// The query matches a channel name exactly.
		car().onPlayFromSearch("rdb tv", new Bundle());
		assertEquals("RDB TV", channel());
		// A single word matches part of a channel name.
		car().onPlayFromSearch("youth", new Bundle());
		assertEquals("RDB Youth", channel());
		// Words match in any order, so "shepherd good" finds "The good shepherd".
		car().onPlayFromSearch("shepherd good", new Bundle());
		assertTrue(await(() -> "The good shepherd".equals(episode())));
		// An empty query drops the episode and returns to the channel chosen last, RDB Youth.
		car().onPlayFromSearch("", new Bundle());
		assertNull(episode());
		assertEquals("RDB Youth", channel());
		// An unmatched query also keeps that channel and plays it.
		car().onPlayFromSearch("no such thing", new Bundle());
		assertEquals("RDB Youth", channel());
		assertTrue(await(AndroidAutoTest::playing));
	}

	@Test
	public void pauseStopsTheLiveStreamAndPlayStartsItAgain() throws Exception {
		connectWhenConfigured();
		play("0");
		// Waits for both the stream and the session state, which update separately.
		assertTrue(await(() -> playing() && state() == PlaybackStateCompat.STATE_PLAYING));
		car().onPause();
		assertTrue(await(() -> state() == PlaybackStateCompat.STATE_PAUSED));
		// Pause stops the live stream rather than pausing it, so play has to start it again.
		assertEquals(BASS.BASS_ACTIVE_STOPPED, BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()));
		car().onPlay();
		assertTrue(await(() -> playing() && state() == PlaybackStateCompat.STATE_PLAYING));
		assertEquals("Radio Don Bosco", channel());
	}

	@Test
	public void nextAndPreviousWalkThroughTheChannels() throws Exception {
		connectWhenConfigured();
		play("0");
		car().onSkipToNext();
		assertTrue(await(() -> "RDB Youth".equals(channel())));
		// Waits for skipBusy to clear so the next skip is not issued while the previous one is
		// still in progress.
		assertTrue(await(() -> playing() && !service.skipBusy));
		car().onSkipToPrevious();
		assertTrue(await(() -> "Radio Don Bosco".equals(channel()) && !service.skipBusy));
		// Previous from the first channel wraps round to the last one, RDB TV with id "2".
		car().onSkipToPrevious();
		assertTrue(await(() -> "RDB TV".equals(channel())));
		assertTrue(await(AndroidAutoTest::playing));
	}

	@Test
	public void nextAndPreviousWalkThroughTheEpisodes() throws Exception {
		connectWhenConfigured();
		loadPodcasts();
		play("podcast_id~Faith~Sunday Homily~1");
		assertTrue(await(() -> "Walking together".equals(episode()) && playing()));
		car().onSkipToNext();
		// seekBusy guards episode skips as skipBusy guards channel skips.
		assertTrue(await(() -> "Hope in small things".equals(episode()) && playing() && !service.seekBusy));
		car().onSkipToPrevious();
		assertTrue(await(() -> "Walking together".equals(episode()) && playing() && !service.seekBusy));
		// The episode plays past 2.2 seconds, so the next previous restarts it instead of going
		// back one episode.
		assertTrue(await(() -> BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(), BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), BASS.BASS_POS_BYTE)) >= 2.2));
		car().onSkipToPrevious();
		assertTrue(await(() -> BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(), BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), BASS.BASS_POS_BYTE)) < 1));
		assertEquals("Walking together", episode());
		// an episode found by search walks its own list
		car().onPlayFromSearch("shepherd good", new Bundle());
		assertTrue(await(() -> "The good shepherd".equals(episode()) && playing()));
		car().onSkipToNext();
		// Next follows the found episode's own category list: "The good shepherd" is followed by
		// "The sower".
		assertTrue(await(() -> "The sower".equals(episode())));
	}

	@Test
	public void streamTitlesBecomeTheSessionsTitleAndArtist() throws Exception {
		connectWhenConfigured();
		play("0");
		assertTrue(await(() -> state() == PlaybackStateCompat.STATE_PLAYING));
		// the stand-in's stream sends the song catalogue's "Artist - Title" lines; the song-info lookup completes them
		assertTrue(await(() -> meta(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) != null && !meta(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE).equals("Ny feo mitondra fanantenana")));
		Map<String, String> songs = new HashMap<>();
		songs.put("Hira ho an'ny Fiainana", "Tiana Rakoto");
		songs.put("Chant du Matin", "Les Voix de Don Bosco");
		songs.put("Morning Light", "Mialy and Friends");
		songs.put("Alleluia Malagasy", "Choeur Saint Jean");
		// Whichever song is current, the subtitle must be the artist paired with that title.
		assertEquals(songs.get(meta(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)), meta(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
		assertNotNull(PlayFragment.currentSong);
	}

	@Test
	public void searchWordsMatchInAnyOrderAndSkipVideos() throws Exception {
		// Every query word has to appear, case ignored: "radio" is absent from "RDB Youth", so the
		// second check fails to match.
		assertTrue(Podcast.matches("youth RDB", "RDB Youth"));
		assertFalse(Podcast.matches("rdb radio", "RDB Youth"));
		JSONObject json = new JSONObject("{\"podcasts\": ["
				+ "{\"category\": \"Youth\", \"subcategory\": \"Talk\", \"title\": \"Festival\", \"type\": \"video\", \"media\": \"http://127.0.0.1:8765/stream/v\"},"
				+ "{\"category\": \"Youth\", \"subcategory\": \"Talk\", \"title\": \"Festival songs\", \"media\": \"http://127.0.0.1:8765/stream/a\"},"
				+ "{\"category\": \"Faith\", \"subcategory\": \"Homily\", \"title\": \"Festival of hope\", \"media\": \"http://127.0.0.1:8765/stream/b\"}]}");
		TreeMap<String, TreeMap<String, ArrayList<Podcast>>> catalog = Podcast.parseCategoryTree(json);
		// words of the show name and the title together; categories in name order; no video
		assertEquals("Festival of hope", Podcast.findBySearch(catalog, "festival").title);
		// Words can come from the subcategory and the title together.
		assertEquals("Festival songs", Podcast.findBySearch(catalog, "talk festival").title);
		// Position 0 counts within the subcategory's list after the video is left out.
		assertEquals("podcast_id~Youth~Talk~0", Podcast.findBySearch(catalog, "talk festival").mediaId);
		// Null when any word matches nothing.
		assertNull(Podcast.findBySearch(catalog, "festival cooking"));
	}
}
