/*
 * Drives the audio page's live radio from MainActivity against the backend's streams: playing and
 * stopping, song lookup from stream titles, the error dialog, favourites, sharing, volume and
 * mute, channel switching, the news ticker and the player notification. Playback runs in
 * MyBass.PlayService, which Robolectric never starts on its own. runServices therefore creates and
 * starts it for every queued start intent, and playing() calls it before it reads the stream
 * state. Notification actions are replayed by running NotificationIntentService directly on each
 * action's saved intent.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.R.id;
import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.utils.MyBass;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.fragments.FavoritesFragment;
import app.fragments.NewsFragment;
import app.fragments.PlayFragment;
import app.models.SongInfo;

/** The live radio jobs of the audio page, from MainActivity, against the backend's ICY streams. */
public class LiveRadioTest extends AppTest {

	private MainActivity app;

	/**
	 * Returns the latest dialog shown, or null once ShadowDialog has been reset.
	 */
	private static androidx.appcompat.app.AlertDialog dialog() {
		return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message() {
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private MainActivity launch() {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		app = startApp();
		// Set after startApp so it applies to streams the test opens afterwards.
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, 5000); // 1 s prebuffer instead of 5 s
		return app;
	}

	private PlayFragment play() {
		return (PlayFragment) app.getPageFragment(MainActivity.audioPageIndex);
	}

	/** A view of the audio page (both player pages hold the same ids), else of the host. */
	private android.view.View view(int viewId) {
		// Both player pages hold the same ids, so the audio page is searched first and the host
		// activity is the fallback for views such as the play bar.
		android.view.View view = play().getView().findViewById(viewId);
		return view != null ? view : app.findViewById(viewId);
	}

	private void click(int viewId) {
		view(viewId).performClick();
	}

	private String text(int viewId) {
		return ((TextView) view(viewId)).getText().toString();
	}

	private int icon(int viewId) {
		// Compares icons by the resource id their drawable was created from.
		return shadowOf(((android.widget.ImageView) view(viewId)).getDrawable()).getCreatedFromResId();
	}

	/** Runs the services the app started, as the system would. */
	private static void runServices() {
		Intent intent;
		// Drains every queued start intent. Only PlayService intents are created and started
		// (flags 0, start id 1); any other intent is discarded.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(MyBass.PlayService.class.getName()))
				Robolectric.buildService(MyBass.PlayService.class, intent).create().startCommand(0, 1);
		}
	}

	private static boolean playing() {
		runServices();
		// Services are run first because a tap only queues the player's start intent; until it
		// runs there is no playing stream.
		return BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
	}

	/** Taps play and waits for the stream's first song to be looked up. */
	private void playSong() {
		click(R.id.play_play_pause_button);
		assertTrue(waitFor(() -> playing() && PlayFragment.currentSong != null));
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The player's notification is looked up under the id the app posts it with.
		return shadowOf(manager).getNotification(667);
	}

	private static String actions(Notification n) {
		StringBuilder titles = new StringBuilder();
		// Joins the action titles with spaces in order, so a test can assert both the set of
		// actions and the middle action's play or stop state.
		for (Notification.Action action : n.actions) titles.append(action.title).append(' ');
		return titles.toString().trim();
	}

	@Test
	public void playAndStopFromPlayButtonAndPlayBar() {
		launch();
		click(R.id.play_play_pause_button);
		// The first wait catches the buffering phase, when the progress circle shows and the
		// button already has the pause icon. The second waits until the stream plays and the
		// circle is gone.
		assertTrue(waitFor(() -> { runServices(); return view(R.id.play_circle_progress_bar).isShown(); })); // buffering
		assertEquals(R.drawable.ic_ms_pause, icon(R.id.play_play_pause_button));
		assertTrue(waitFor(() -> playing() && !view(R.id.play_circle_progress_bar).isShown()));
		Notification n = notification();
		assertEquals("ADD PREV STOP NEXT SILENCE", actions(n));
		assertNotNull(n.contentIntent);
		assertTrue(n.extras.getString(Notification.EXTRA_TEMPLATE).contains("MediaStyle"));
		// Stopping from the play bar must also reset the audio page's button and the
		// notification's middle action.
		app.findViewById(R.id.playbar_play_pause_button).performClick();
		idle();
		assertEquals(BASS.BASS_ACTIVE_STOPPED, BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()));
		assertEquals(R.drawable.ic_ms_play, icon(R.id.play_play_pause_button));
		assertEquals("ADD PREV PLAY NEXT SILENCE", actions(notification()));
	}

	@Test
	public void streamTitleBecomesSongWithLookupAndNotificationFollows() {
		launch();
		playSong();
		// The looked-up song is set before its text reaches the views, so the test waits until the
		// artist text matches and then compares the other fields.
		assertTrue(waitFor(() -> text(R.id.play_artist_text_view).equals(PlayFragment.currentSong.artist)));
		SongInfo song = PlayFragment.currentSong;
		assertEquals(song.title, text(R.id.play_title_text_view));
		assertTrue(text(R.id.play_album_text_view).contains(song.album));
		assertTrue(text(R.id.play_album_text_view).contains(song.year));
		assertEquals(song.title, notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(song.artist, notification().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void unopenableStreamShowsReasonAndStops() {
		launch();
		// Points the player at a stream path the backend cannot serve, so opening the stream
		// fails.
		MyBass.instance.setUrlStream("http://127.0.0.1:8765/stream-none");
		click(R.id.play_play_pause_button);
		assertTrue(waitFor(() -> { runServices(); return dialog() != null; }));
		String message = message();
		// The message is the error prefix followed by the reason, which here is that the radio is
		// offline.
		assertTrue(message.startsWith(app.getString(R.string.cant_play_error_msg)));
		assertTrue(message.endsWith(app.getString(R.string.radio_offline_msg)));
		assertEquals(R.drawable.ic_ms_play, icon(R.id.play_play_pause_button));
		// offline: the reason becomes the connection check
		dialog().dismiss();
		// After the reset, dialog() returns null until a new dialog appears, so the next wait
		// cannot match the old one.
		ShadowDialog.reset();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the same failure gives the connection-check message as the
		// reason.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(R.id.play_play_pause_button);
		assertTrue(waitFor(() -> { runServices(); return dialog() != null; }));
		assertTrue(message().endsWith(app.getString(R.string.splash_dialog_check_connection_msg)));
	}

	@Test
	public void heartAddsAndRemovesSongWithSnackbarToFavourites() {
		launch();
		playSong();
		SongInfo song = PlayFragment.currentSong;
		click(R.id.play_heart_button);
		idle();
		// Favourites are matched by title, since the stored entry is a different object from the
		// current song.
		assertTrue(SongInfo.getFavorites(app).stream().anyMatch(s -> s.title.equals(song.title)));
		assertEquals(R.drawable.ic_ms_heart_filled, icon(R.id.play_heart_button));
		// The snackbar shown by the heart carries an action that opens the favourites page.
		android.view.View snack = app.findViewById(id.snackbar_action);
		assertNotNull(snack);
		snack.performClick();
		idle();
		assertTrue(app.getPageFragment(MainActivity.favoritesPageIndex) instanceof FavoritesFragment);
		assertTrue(app.getPageFragment(MainActivity.favoritesPageIndex).isResumed());
		// A second tap on the heart removes the song, which leaves the favourites empty again.
		click(R.id.play_heart_button);
		idle();
		assertTrue(SongInfo.getFavorites(app).isEmpty());
		assertEquals(R.drawable.ic_ms_heart, icon(R.id.play_heart_button));
	}

	@Test
	public void shareChannelTextThenShareableSongThroughShortenerAndShareDialog() {
		launch();
		click(R.id.play_share_button);
		// The share goes through a chooser, and the shared text sits in the chooser's wrapped
		// EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertEquals(app.getString(R.string.share_msg_1) + " Radio Don Bosco\nhttp://127.0.0.1:8765/about.html", text);
		click(R.id.play_next_button); // RDB Youth: songs from its provider are shareable
		idle();
		playSong();
		click(R.id.play_share_button);
		// A song share first goes through the link shortener, so the chooser appears only after
		// that answer arrives.
		assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		String shared = ((Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains(PlayFragment.currentSong.title) && shared.contains("\nhttp://127.0.0.1:8765/s/")); // the share dialog's text
	}

	@Test
	public void volumeBarSetsStreamVolumeAndMuteRestoresIt() {
		launch();
		AudioManager audio = MainActivity.audioManager;
		click(R.id.play_volume_button);
		SeekBar bar = (SeekBar) view(R.id.play_volume_seek_bar);
		// The bar's progress is applied one to one as the music stream volume.
		bar.setProgress(9);
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The first mute sets the volume to 0 and the second restores the level that was set
		// before muting.
		play().onClickMuteButton();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		play().onClickMuteButton();
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** The screen is left while the volume bar shows and a request is on its way; the bar's hide thread ends and the request's failure comes in, without a crash. */
	@Test
	public void volumeBarThreadAndFailedRequestEndQuietlyAfterTheScreenIsLeft() throws Exception {
		launch();
		PlayFragment page = play();
		click(R.id.play_volume_button);
		// Tapping the volume button shows the bar and starts a thread from showVolumeBar that
		// hides it later. That thread is found and given a handler that collects any uncaught
		// exception.
		Thread hider = playWorker("showVolumeBar");
		java.util.List<Throwable> crashes = new java.util.ArrayList<>();
		hider.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		controller.pause().stop().destroy();
		// Cleared so that closeApp does not tear the destroyed activity down a second time.
		controller = null;
		// Advances the main looper three seconds, and join waits up to five real seconds for the
		// hide thread to end.
		idle(3000);
		hider.join(5000);
		assertFalse(hider.isAlive());
		// The list is compared as a string so that a failure prints the collected exceptions.
		assertEquals("[]", crashes.toString());
		// The page's error callback is invoked directly on the detached fragment; the test passes
		// only if it returns without throwing.
		java.lang.reflect.Field errorCallback = PlayFragment.class.getDeclaredField("errorCallback");
		errorCallback.setAccessible(true);
		((com.android.volley.Response.ErrorListener) errorCallback.get(page)).onErrorResponse(new com.android.volley.VolleyError("timeout"));
	}

	@Test
	public void channelSwitchWrapsAndDialogPlaysChosenChannel() {
		launch();
		// Switching wraps around: previous from the first channel goes to the last one, and next
		// from the last goes back to the first.
		click(R.id.play_prev_button); // first -> last audio channel
		idle();
		assertEquals("RDB Youth", play().getCurrentChannel().name);
		idle(1600);
		click(R.id.play_next_button); // last -> first
		idle();
		assertEquals("Radio Don Bosco", play().getCurrentChannel().name);
		click(R.id.play_play_pause_button);
		assertTrue(waitFor(LiveRadioTest::playing));
		click(R.id.play_channels_cardview);
		// The channel dialog lists three channels, and choosing row 1 switches channel and keeps
		// playing.
		android.widget.ListView list = dialog().getListView();
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		idle();
		assertEquals("RDB Youth", play().getCurrentChannel().name);
		assertTrue(waitFor(LiveRadioTest::playing));
		assertEquals("http://127.0.0.1:8765/stream/rdb-youth", MyBass.instance.getUrl());
	}

	@Test
	public void playsAgainAfterBackingOutAndLaunchingAgain() {
		launch();
		playSong();
		// The cover is awaited so that the relaunch starts while customCoverBitmap still holds it.
		assertTrue(waitFor(() -> PlayFragment.customCoverBitmap != null)); // the cover has arrived
		app.onBackPressed();
		assertTrue(app.isFinishing());
		controller.pause().stop().destroy();
		// freshProcess does not run between the two launches, so the statics of the first launch
		// remain. Play must still reach the playing state with the pause icon.
		launch(); // the same process: the statics stay
		click(R.id.play_play_pause_button);
		assertTrue(waitFor(() -> playing() && !view(R.id.play_circle_progress_bar).isShown()
				&& icon(R.id.play_play_pause_button) == R.drawable.ic_ms_pause));
	}

	@Test
	public void newsTickerShowsHeadlinesAndOpensNews() {
		launch();
		// The ticker's text joins the headlines with "||", so seeing it means the headlines have
		// arrived.
		assertTrue(waitFor(() -> text(R.id.play_audio_news_scroll_textview).contains("||")));
		click(R.id.play_audio_news_scroll_layout);
		idle();
		// The news screen opens inside the menu page's child fragment manager and is found by its
		// tag.
		assertNotNull(app.getPageFragment(MainActivity.menuPageIndex).getChildFragmentManager().findFragmentByTag(NewsFragment.TAG));
	}

	@Test
	public void notificationActionsAndTap() throws Exception {
		launch();
		AudioManager audio = MainActivity.audioManager;
		((SeekBar) view(R.id.play_volume_seek_bar)).setProgress(5);
		playSong();
		idle();
		// n keeps the actions as first posted. Each fire uses one of those intents by index, even
		// after later notifications change the titles.
		Notification n = notification();
		// ADD PREV STOP NEXT SILENCE
		fire(n.actions[0]);
		assertTrue(PlayFragment.currentSong.isFavorite());
		assertEquals("REMOVE", notification().actions[0].title);
		fire(n.actions[4]);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		fire(n.actions[2]);
		assertFalse(playing());
		fire(n.actions[3]);
		assertEquals("RDB Youth", play().getCurrentChannel().name);
		idle(1600);
		fire(n.actions[1]);
		assertEquals("Radio Don Bosco", play().getCurrentChannel().name);
		app.selectPage(MainActivity.menuPageIndex);
		// The notification's tap opens NotificationPlayerActivity, which must start MainActivity
		// and show the audio page again after the menu page was selected.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		Robolectric.buildActivity(NotificationPlayerActivity.class, tap).setup();
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(play().isResumed() && play().isVisible());
	}

	private void fire(Notification.Action action) {
		// Runs the action's intent through a created NotificationIntentService by calling
		// onHandleIntent directly on the test thread, then flushes the main looper.
		Intent intent = shadowOf(action.actionIntent).getSavedIntent();
		NotificationIntentService service = Robolectric.buildService(NotificationIntentService.class, intent).create().get();
		service.onHandleIntent(intent);
		idle();
	}

	/**
	 * Unlike idle(), this advances the main looper's clock, so delayed messages due within the
	 * given time also run.
	 */
	private static void idle(long millis) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}
}
