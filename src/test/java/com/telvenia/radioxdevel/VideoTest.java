package com.telvenia.radioxdevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.ListenerSet;
import com.telvenia.donboscomadagascar.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.fragments.PlanningDetailFragment;
import app.fragments.PlayFragment;
import app.models.PlanningItem;
import backend.BackendServer;

/**
 * The video channel page, full screen and PlayVideoActivity. The sample stream is no
 * media ExoPlayer can decode, so the tests that need a playing player give the video channel a
 * few seconds of silent MP3 frames (a data: URL) that ExoPlayer plays to READY under Robolectric.
 */
public class VideoTest extends AppTest {

	/**
	 * Both fields are set by openVideoPage, or directly by a test; view() and player() read page,
	 * so they need it to be set first.
	 */
	private MainActivity activity;
	private PlayFragment page;

	/** Starts the app and shows the video page through its tab. */
	private void openVideoPage() {
		activity = startApp();
		((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(MainActivity.videoPageIndex).performClick();
		// Idling lets the tab click's page switch run, so the page fragment exists before it is
		// fetched.
		idle();
		page = (PlayFragment) activity.getPageFragment(MainActivity.videoPageIndex);
		// videoChannel is static and is set once the channels load; waiting for it means the play
		// button has a channel to act on.
		assertTrue(waitFor(() -> PlayFragment.videoChannel != null));
	}

	private View view(int id) {
		return page.getView().findViewById(id);
	}

	/**
	 * Returns the page's private exoPlayer, which stays null until the first play tap, as the
	 * first test checks. Any reflection failure becomes an AssertionError, so the test fails
	 * rather than throwing a checked exception.
	 */
	private ExoPlayer player() {
		try {
			Field field = PlayFragment.class.getDeclaredField("exoPlayer");
			field.setAccessible(true);
			return (ExoPlayer) field.get(page);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls the page's own player listener with an error, as the player does on its application thread. */
	private void deliverError(int code) throws Exception {
		// The player's class holds a ListenerSet in its "listeners" field, and that set holds its
		// own "listeners" collection of holders. Each holder wraps the real listener in a field
		// named "listener".
		Field field = player().getClass().getDeclaredField("listeners");
		field.setAccessible(true);
		Field holders = ListenerSet.class.getDeclaredField("listeners");
		holders.setAccessible(true);
		for (Object holder : (Iterable<?>) holders.get(field.get(player()))) {
			Field listener = holder.getClass().getDeclaredField("listener");
			listener.setAccessible(true);
			// Only listeners whose class name starts with PlayFragment's class name get the error,
			// meaning the fragment itself or its nested classes, so other listeners such as the
			// views' never see it.
			if (listener.get(holder).getClass().getName().startsWith(PlayFragment.class.getName())) {
				((Player.Listener) listener.get(holder)).onPlayerError(new PlaybackException("test", null, code));
			}
		}
		// The call runs on the test thread, so idling afterwards runs whatever the listener posted
		// to the main looper before the test asserts.
		idle();
	}

	/** Gives the video channel a playable stream of silent MP3 frames (about 26 s). */
	private static void playableStream() {
		// There are 1000 frames of 417 bytes each, 417,000 bytes in all. The loop steps by the
		// frame length, so i + 2 always stays inside the array. Only the first three bytes of each
		// frame are set and the rest stay zero.
		byte[] data = new byte[1000 * 417];
		for (int i = 0; i < data.length; i += 417) {
			data[i] = (byte) 0xFF;
			data[i + 1] = (byte) 0xFB;
			data[i + 2] = (byte) 0x90;
		}
		// NO_WRAP keeps line breaks out of the URL. This replaces the static channel's streamUrl,
		// so only a later prepare uses it, and resetVideo drops the channel after the test.
		PlayFragment.videoChannel.streamUrl = "data:audio/mpeg;base64," + Base64.encodeToString(data, Base64.NO_WRAP);
	}

	private void clickVideoButton() {
		view(R.id.play_video_play_pause_button).performClick();
		idle();
	}

	/**
	 * The id is the resource the drawable was created from, so it can be compared directly with
	 * R.drawable constants.
	 */
	private int buttonIcon() {
		return shadowOf(((ImageView) view(R.id.play_video_play_pause_button)).getDrawable()).getCreatedFromResId();
	}

	private boolean fullScreen() {
		return activity.findViewById(R.id.fullscreen_layout).getVisibility() == View.VISIBLE;
	}

	/**
	 * Searches depth-first for a TextView whose text equals the given text exactly. A match that
	 * is not shown returns false, and the parent loop then goes on to later siblings, so only a
	 * visible match gives true.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view.isShown();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/**
	 * This is the app's live remote configuration object, so a put here changes what the app reads
	 * on its next check, with no reload needed.
	 */
	private static JSONObject remoteConfig() {
		return RadioTelveniaApplication.getAppConfig().remoteConfig.getJson();
	}

	@After
	public void resetVideo() {
		// These are static, so they survive the activity. Without the reset, the next test could
		// start with a channel, a pending start or an ad already marked as shown.
		PlayFragment.videoChannel = null;
		PlayFragment.currentChannel = null;
		PlayFragment.videoStartPending = Boolean.FALSE;
		PlayVideoActivity.vastAdvDisplayed = false;
	}

	@Test
	public void videoButtonPreparesTheStreamAndPlaysStopsPausesResumes() throws Exception {
		openVideoPage();
		assertEquals(R.drawable.ic_ms_play, buttonIcon());
		assertNull(player());
		clickVideoButton();
		// The first tap creates the player and prepares the channel's stream from the sample
		// backend. It is still BUFFERING because the sample stream cannot be decoded.
		assertEquals("http://127.0.0.1:8765/stream/tv", player().getCurrentMediaItem().localConfiguration.uri.toString());
		assertEquals(Player.STATE_BUFFERING, player().getPlaybackState());
		assertEquals("RDB TV", ((TextView) activity.findViewById(R.id.main_textview_title)).getText().toString());
		// A tap while the start is pending cancels it.
		clickVideoButton();
		assertEquals(R.drawable.ic_ms_play, buttonIcon());
		// The stop that follows the cancel is not immediate, so the test waits for IDLE.
		assertTrue(waitFor(() -> player().getPlaybackState() == Player.STATE_IDLE));

		// The playable stream is set only after the cancel, so the next tap prepares it from
		// scratch.
		playableStream();
		clickVideoButton();
		assertTrue(waitFor(() -> player().isPlaying()));
		assertEquals(R.drawable.ic_ms_pause, buttonIcon());
		assertEquals(View.VISIBLE, view(R.id.play_video_card_view).getVisibility());
		// Without advertising, a tap while playing stops the player (IDLE) rather than pausing it.
		clickVideoButton();
		assertEquals(Player.STATE_IDLE, player().getPlaybackState());
		assertEquals(R.drawable.ic_ms_play, buttonIcon());

		// With advertising the button pauses and resumes instead.
		remoteConfig().put("advertising_enabled", true);
		clickVideoButton();
		assertTrue(waitFor(() -> player().isPlaying()));
		clickVideoButton();
		assertFalse(player().getPlayWhenReady());
		assertEquals(Player.STATE_READY, player().getPlaybackState());
		assertEquals(R.drawable.ic_ms_play, buttonIcon());
		// The position is taken while paused, so the resume can be shown to continue from there
		// rather than start again.
		long position = player().getCurrentPosition();
		clickVideoButton();
		assertTrue(player().isPlaying());
		assertTrue(player().getCurrentPosition() >= position);
		assertEquals(R.drawable.ic_ms_pause, buttonIcon());
	}

	@Test
	public void videoChannelPickedOnTheAudioPagePlaysOnTheVideoPage() throws Exception {
		activity = startApp();
		// autoPlay is private in the settings object and is forced on by reflection, so picking a
		// channel also starts it.
		Field autoPlay = RadioTelveniaApplication.getAppState().settings.getClass().getDeclaredField("autoPlay");
		autoPlay.setAccessible(true);
		autoPlay.set(RadioTelveniaApplication.getAppState().settings, true);
		PlayFragment audio = (PlayFragment) activity.getPageFragment(MainActivity.audioPageIndex);
		audio.getView().findViewById(R.id.play_channels_cardview).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// In the sample configuration the list's third entry (index 2) is the video channel, as
		// the asserts below show by its name and URL.
		shadowOf(dialog.getListView()).performItemClick(2);
		idle();
		// Picking a video channel on the audio page switches to the video page, and there it is
		// already set to play.
		assertEquals(MainActivity.videoPageIndex, activity.getCurrentPage());
		page = (PlayFragment) activity.getPageFragment(MainActivity.videoPageIndex);
		assertEquals("RDB TV", PlayFragment.videoChannel.name);
		assertEquals("http://127.0.0.1:8765/stream/tv", player().getCurrentMediaItem().localConfiguration.uri.toString());
		assertTrue(player().getPlayWhenReady());
	}

	@Test
	public void playerErrors2001StopWithTheConnectionMessageAnd2004Restarts() throws Exception {
		openVideoPage();
		clickVideoButton();
		// The expected message is the two strings joined by one space.
		String message = activity.getString(R.string.cant_play_error_msg) + " " + activity.getString(R.string.splash_dialog_check_connection_msg);
		// Code 2001 stops the player, clears the pending start, resets the icon and shows the
		// connection message.
		deliverError(2001);
		assertEquals(Player.STATE_IDLE, player().getPlaybackState());
		assertEquals(R.drawable.ic_ms_play, buttonIcon());
		assertFalse(PlayFragment.videoStartPending);
		assertTrue(shows(activity.getWindow().getDecorView(), message));

		// Stopping first puts the player in IDLE, so the BUFFERING after 2004 can only come from a
		// restart.
		player().stop();
		deliverError(2004);
		assertEquals(Player.STATE_BUFFERING, player().getPlaybackState());
		assertEquals("http://127.0.0.1:8765/stream/tv", player().getCurrentMediaItem().localConfiguration.uri.toString());
		// Any other code stops, without the message.
		deliverError(3001);
		assertEquals(Player.STATE_IDLE, player().getPlaybackState());
		// With no READY between, the second 2004 is the last restart; the third stops.
		deliverError(2004);
		assertEquals(Player.STATE_BUFFERING, player().getPlaybackState());
		deliverError(2004);
		assertEquals(Player.STATE_IDLE, player().getPlaybackState());
		assertEquals(R.drawable.ic_ms_play, buttonIcon());
	}

	/** The player's listener is built with the first channel; a second VideoLive channel is served here. */
	@Test
	public void error2004AfterSwitchingRestartsTheSecondChannelsStream() throws Exception {
		// A temporary directory holds a symbolic link to each sample file, so only config.json is
		// replaced and backend/data itself is never written.
		Path data = Files.createTempDirectory("video-data");
		try (java.util.stream.Stream<Path> files = Files.list(Paths.get("backend/data"))) {
			for (Path p : (Iterable<Path>) files::iterator) Files.createSymbolicLink(data.resolve(p.getFileName()), p.toAbsolutePath());
		}
		JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("backend/data/config.json")), StandardCharsets.UTF_8));
		// The new channel is a copy of channel index 2, made through a toString round trip so the
		// original entry keeps its name and URL, and it is appended as the last channel.
		config.getJSONArray("channels").put(new JSONObject(config.getJSONArray("channels").get(2).toString())
				.put("name", "RDB TV 2").put("streamUrl", "http://127.0.0.1:8765/stream/tv2"));
		Files.delete(data.resolve("config.json")); // the link, not the sample
		Files.write(data.resolve("config.json"), config.toString().getBytes(StandardCharsets.UTF_8));
		// The wait means the start-up configuration request to the sample server has ended before
		// that server is stopped.
		waitFor(() -> RadioTelveniaApplication.initStatus != RadioTelveniaApplication.InitStatus.LOADING); // the sample's, asked at start
		BackendServer.stop();
		BackendServer.start(8765, data.toString());
		try {
			// The reload makes the app see the added channel before the page opens.
			RadioTelveniaApplication.getInstance().loadConfiguration();
			openVideoPage();
			clickVideoButton();
			clickVideoButton(); // cancels the pending start
			// The first tap leaves a start pending and the second cancels it. Waiting for the flag
			// to clear means the taps after the switch start from a settled state.
			assertTrue(waitFor(() -> !PlayFragment.videoStartPending));
			view(R.id.play_video_next_button).performClick();
			clickVideoButton();
			player().stop();
			deliverError(2004);
			assertEquals(Player.STATE_BUFFERING, player().getPlaybackState());
			// The restart uses the channel playing now, not the one the listener was built with.
			assertEquals("http://127.0.0.1:8765/stream/tv2", player().getCurrentMediaItem().localConfiguration.uri.toString());
		} finally {
			BackendServer.stop();
			// The sample server is always restored, even when an assert fails, so later tests see
			// the usual data.
			BackendServer.start(8765, "backend/data");
		}
	}

	/** The programme updater of the video page, woken after the page has gone, ends without a crash. */
	@Test
	public void programmeUpdaterEndsQuietlyAfterThePageIsGone() throws Exception {
		openVideoPage();
		clickVideoButton();
		// The title layout only shows once the programme has been looked up, so the updater is
		// known to be running.
		assertTrue(waitFor(() -> view(R.id.play_video_title_layout).getVisibility() == View.VISIBLE));
		Thread updater = playWorker("refreshSchedule");
		java.util.List<Throwable> crashes = new java.util.ArrayList<>();
		// Any exception on the updater thread is collected instead of being lost, so the assert
		// below can report it.
		updater.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// Pausing, stopping and destroying the activity removes the page before the updater wakes.
		controller.pause().stop().destroy();
		controller = null;
		updater.interrupt(); // ends its 10 s sleep now
		// The join waits at most 5 s, so a stuck updater fails the assert below instead of hanging
		// the run.
		updater.join(5000);
		assertFalse(updater.isAlive());
		// Comparing the list's text makes a failure message show the exceptions themselves.
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void fullScreenByButtonTvTapAndLandscapeAndBackRestoresThePageView() {
		openVideoPage();
		playableStream();
		PlayerView pageView = (PlayerView) view(R.id.player_view);
		PlayerView fullView = activity.findViewById(R.id.player_view_fullscreen);
		// From a stopped video the button starts it and enters full screen once it shows.
		view(R.id.play_video_fullscreen_button).performClick();
		assertTrue(waitFor(this::fullScreen));
		assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
		// The player sits on only one PlayerView at a time: the full-screen view holds it and the
		// page's view is left empty.
		assertSame(player(), fullView.getPlayer());
		assertNull(pageView.getPlayer());
		assertTrue(waitFor(() -> player().isPlaying()));
		// READY while full screen keeps the player on the full-screen view.
		assertSame(player(), fullView.getPlayer());
		// Back leaves full screen, hands the player back to the page's view and shows the page
		// container again.
		activity.onBackPressed();
		assertFalse(fullScreen());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
		assertSame(player(), pageView.getPlayer());
		assertEquals(View.VISIBLE, pageView.getVisibility());
		assertNull(fullView.getPlayer());

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A landscape configuration change alone enters full screen, with no tap.
		controller.configurationChange(landscape);
		idle();
		assertTrue(fullScreen());
		assertSame(player(), fullView.getPlayer());
		activity.onBackPressed();
		assertSame(player(), pageView.getPlayer());

		UiModeManager uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
		// The TV mode type makes a tap on the video frame enter full screen. The finally block
		// restores the normal mode, because the shadow keeps the mode it was given.
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		try {
			// The page's view keeps its controller (READY came in full screen), which takes taps.
			pageView.setUseController(false);
			view(R.id.play_video_frame_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			idle();
			assertTrue(fullScreen());
			assertSame(player(), fullView.getPlayer());
			activity.onBackPressed();
			assertSame(player(), pageView.getPlayer());
		} finally {
			shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
		}
	}

	@Test
	public void currentProgrammeShowsWhileVideoPlaysAndOpensItsDetails() throws Exception {
		openVideoPage();
		clickVideoButton();
		TextView title = (TextView) view(R.id.play_video_title);
		// Both conditions are needed: the layout can be visible before the title text is filled
		// in.
		assertTrue(waitFor(() -> view(R.id.play_video_title_layout).getVisibility() == View.VISIBLE && title.length() > 0));
		JSONObject planning = new JSONObject(new String(Files.readAllBytes(Paths.get("backend/data/planning.json")), StandardCharsets.UTF_8));
		PlanningItem current = null;
		// The schedule is parsed from the same file the backend serves. If two items share the
		// title, the last one wins.
		for (PlanningItem item : PlanningItem.parseSchedule(planning).get(PlayFragment.getDayKey())) {
			if (item.title.equals(title.getText().toString())) current = item;
		}
		assertNotNull(current);
		// The date range is shown as "start - end" with the item's own start and end strings.
		assertEquals(current.startTime + " - " + current.endTime, ((TextView) view(R.id.play_video_date_range)).getText().toString());

		view(R.id.play_video_title_layout).performClick();
		idle();
		// Tapping the programme moves to the menu page and opens PlanningDetailFragment under its
		// tag there.
		assertEquals(MainActivity.menuPageIndex, activity.getCurrentPage());
		Fragment details = activity.getPageFragment(MainActivity.menuPageIndex).getChildFragmentManager().findFragmentByTag("PlanningDetailFragment");
		assertTrue(details instanceof PlanningDetailFragment);
		assertTrue(shows(details.getView(), current.title));
	}

	@Test
	public void currentProgrammeIsTheFirstWhoseRangeHoldsTheTimeBothEndsIncluded() throws Exception {
		openVideoPage();
		TimeZone zone = TimeZone.getDefault();
		try {
			HashMap<String, ArrayList<PlanningItem>> schedule = PlanningItem.parseSchedule(new JSONObject(
					"{\"day\":[{\"title\":\"A\",\"startTime\":\"09:00\",\"endTime\":\"10:00\"},"
					+ "{\"title\":\"B\",\"startTime\":\"10:00\",\"endTime\":\"11:00\"},"
					+ "{\"title\":\"C\",\"startTime\":\"13:00\",\"endTime\":\"14:00\"}]}"));
			// At 10:00 both A (which ends then) and B (which starts then) hold the time, and A
			// wins because it comes first.
			assertEquals("A", programmeAt(schedule, 10, 0));
			assertEquals("B", programmeAt(schedule, 10, 30));
			// 11:00 is still B, since the end time is included.
			assertEquals("B", programmeAt(schedule, 11, 0));
			// 12:00 falls in the gap between B and C, so there is no programme.
			assertNull(programmeAt(schedule, 12, 0));
		} finally {
			// programmeAt changes the JVM's default time zone, so the old one is always put back.
			TimeZone.setDefault(zone);
		}
	}

	/** The page's programme when the local time is hh:mm (plus a few seconds), with the schedule's list as today's. */
	private String programmeAt(HashMap<String, ArrayList<PlanningItem>> schedule, int hh, int mm) throws Exception {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// now is milliseconds since UTC midnight, for example 8:00:00 gives 28,800,000.
		long now = (utc.get(Calendar.HOUR_OF_DAY) * 3600L + utc.get(Calendar.MINUTE) * 60L + utc.get(Calendar.SECOND)) * 1000L;
		// offset is the zone offset that puts local time at hh:mm:05. For 10:00 at 8:00:00 UTC it
		// is 36,005,000 − 28,800,000 = 7,205,000, that is UTC+2:00:05. The 5 s lets a few seconds
		// pass before the page reads the clock without leaving the minute.
		long offset = Math.floorMod((hh * 3600L + mm * 60L + 5) * 1000L - now, 86400000L);
		// Offsets of 12 h or more are moved back a day, which keeps the zone within −12 h to +12
		// h. For example, 39,605,000 stays as it is, while 50,000,000 becomes −36,400,000.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset >= 43200000L ? offset - 86400000L : offset), "test"));
		Field field = PlayFragment.class.getDeclaredField("programSchedule");
		field.setAccessible(true);
		@SuppressWarnings("unchecked") java.util.Map<String, ArrayList<PlanningItem>> map = (java.util.Map<String, ArrayList<PlanningItem>>) field.get(page);
		// The private map is emptied, and the test's list is stored under the day key worked out
		// after the zone change, so the page finds it as today's list whatever the local date has
		// become.
		map.clear();
		map.put(PlayFragment.getDayKey(), schedule.get("day"));
		Method method = PlayFragment.class.getDeclaredMethod("getCurrentPlanningItem");
		method.setAccessible(true);
		// Invokes the page's private lookup directly, so no refresh or timer is involved.
		PlanningItem item = (PlanningItem) method.invoke(page);
		return item == null ? null : item.title;
	}

	@Test
	public void shareVideoTextAndMuteButton() {
		openVideoPage();
		clickVideoButton();
		view(R.id.play_video_share_button).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The share intent is wrapped in a chooser, so the text is read from the chooser's
		// EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I am watching RDB TV\nhttp://127.0.0.1:8765/about.html", share.getStringExtra(Intent.EXTRA_TEXT));

		int volume = 5;
		// Both the static currentVolume and the real stream volume are set to 5, so the unmute has
		// a known value to restore.
		MainActivity.currentVolume = volume;
		MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		// The first tap mutes the stream to 0, and the second puts back the 5 saved before.
		view(R.id.play_video_volume_button).performClick();
		assertEquals(0, MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.ic_volume_0_24dp, shadowOf(((ImageView) view(R.id.play_video_volume_button)).getDrawable()).getCreatedFromResId());
		view(R.id.play_video_volume_button).performClick();
		assertEquals(volume, MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.ic_volume_3_24dp, shadowOf(((ImageView) view(R.id.play_video_volume_button)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void vastTagOpensPlayVideoActivityOnceWhichPlaysTheStreamWithTheAd() throws Exception {
		openVideoPage();
		// Advertising, VAST and a tag on the local backend together make the video button open
		// PlayVideoActivity instead of playing on the page.
		remoteConfig().put("advertising_enabled", true).put("vast_enabled", true).put("vast_tag_url", "http://127.0.0.1:8765/vast.xml");
		clickVideoButton();
		assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the start, so the activity is built from that intent here to
		// check what it plays.
		PlayVideoActivity video = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
		assertTrue(PlayVideoActivity.vastAdvDisplayed);
		// The PlayerView is the first child of the activity's content view.
		Player player = ((PlayerView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getPlayer();
		assertEquals("http://127.0.0.1:8765/stream/tv", player.getCurrentMediaItem().localConfiguration.uri.toString());
		assertEquals("http://127.0.0.1:8765/vast.xml", player.getCurrentMediaItem().localConfiguration.adsConfiguration.adTagUri.toString());
		assertTrue(player.getPlayWhenReady());
		// Back on the page the ad is not shown again: the stream itself is prepared.
		// The ad launch leaves the start pending: the first tap cancels it, the next starts the stream.
		clickVideoButton();
		assertTrue(waitFor(() -> !PlayFragment.videoStartPending));
		clickVideoButton();
		// No second activity start follows, because vastAdvDisplayed is already true.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("http://127.0.0.1:8765/stream/tv", player().getCurrentMediaItem().localConfiguration.uri.toString());
	}

	@Test
	public void audioPlayWithVideoEnabledLaunchesPlayVideoActivityOnTheFirstStreamWithTheAd() throws Exception {
		activity = startApp();
		// With video_enabled on, the audio play button opens PlayVideoActivity, and the audio_live
		// URL becomes its ad tag.
		remoteConfig().put("video_enabled", true).put("audio_live", "http://127.0.0.1:8765/audio-ad.xml");
		activity.getPageFragment(MainActivity.audioPageIndex).getView().findViewById(R.id.play_play_pause_button).performClick();
		assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
		PlayVideoActivity video = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
		Player player = ((PlayerView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getPlayer();
		// The player uses the first audio stream from the sample backend, with the ad attached.
		assertEquals("http://127.0.0.1:8765/stream/rdb", player.getCurrentMediaItem().localConfiguration.uri.toString());
		assertEquals("http://127.0.0.1:8765/audio-ad.xml", player.getCurrentMediaItem().localConfiguration.adsConfiguration.adTagUri.toString());
		assertTrue(PlayVideoActivity.vastAdvDisplayed);
	}
}
