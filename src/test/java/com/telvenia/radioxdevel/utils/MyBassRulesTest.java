/*
 * Checks MyBass's playback rules on the real BASS classes, instrumented so the Tags shadow can
 * replace two engine calls: tag reads, to inject metadata forms, and channel state, to fake a
 * stall. Each test starts with the music volume at 5 and a 5000 network buffer. playing() starts
 * any queued PlayService, since Robolectric does not run services by itself. advance() moves the
 * main looper's clock to fire MyBass's handler timers, such as the stall check and end retries,
 * without real waiting.
 */
package com.telvenia.radioxdevel.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.telvenia.radioxdevel.AppTest;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.fragments.PlayFragment;

/** MyBass's rules (audio focus, stall check, end-of-stream reconnect and give-up) and the stream metadata parser. */
@Config(shadows = MyBassRulesTest.Tags.class, instrumentedPackages = "com.un4seen.bass")
public class MyBassRulesTest extends AppTest {

	/** Tags the engine reports when a test sets them (Vorbis comments, HLS EXTINF, ICY forms); else the stream's own. */
	@Implements(BASS.class)
	public static class Tags {
		/**
		 * The values returned for each tag type while set is true; lookup fills them.
		 */
		static Object meta, ogg, hls;
		static boolean set;

		@Implementation
		protected static Object BASS_ChannelGetTags(int handle, int tags) {
			// Until a test sets tags, the real engine call runs, so normal playback metadata
			// passes through unchanged.
			if (!set) return org.robolectric.shadow.api.Shadow.directlyOn(BASS.class, "BASS_ChannelGetTags",
					org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, handle),
					org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, tags));
			// Any other tag type gives null while set is true.
			return tags == BASS.BASS_TAG_META ? meta : tags == BASS.BASS_TAG_OGG ? ogg : tags == 81920 ? hls : null;
		}

		/**
		 * The handle to report as stalled. launch resets it to 0, so no channel is faked until
		 * startStalling sets it.
		 */
		static int stalled;

		/** The stalled channel's data runs short: the engine reports it stalled (2) while it plays. */
		@Implementation
		protected static int BASS_ChannelIsActive(int handle) {
			int state = org.robolectric.shadow.api.Shadow.directlyOn(BASS.class, "BASS_ChannelIsActive",
					org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, handle));
			// Only a playing state is rewritten. Paused or stopped states pass through, so a
			// paused stalled channel still reads as PAUSED.
			return handle == stalled && state == BASS.BASS_ACTIVE_PLAYING ? 2 : state;
		}
	}

	private MainActivity app;
	private final List<String> lookups = new ArrayList<>();

	@Before
	public void launch() {
		// Tags' fields are static and outlive each test, so they are reset before the app starts.
		Tags.set = false;
		Tags.stalled = 0;
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		app = startApp();
		// The network buffer is set after the app starts, so it holds for the streams the tests
		// open.
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, 5000);
	}

	/**
	 * Returns the application's private Volley queue so a test can watch the requests made on it.
	 */
	private static RequestQueue queue() throws Exception {
		java.lang.reflect.Field field = RadioTelveniaApplication.class.getDeclaredField("requestQueue");
		field.setAccessible(true);
		return (RequestQueue) field.get(RadioTelveniaApplication.getInstance());
	}

	private PlayFragment play() {
		return (PlayFragment) app.getPageFragment(MainActivity.audioPageIndex);
	}

	private static boolean playing() {
		Intent intent;
		// Every queued service start is drained. Only PlayService intents are built and given a
		// start command; other intents are dropped.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(MyBass.PlayService.class.getName()))
				Robolectric.buildService(MyBass.PlayService.class, intent).create().startCommand(0, 1);
		}
		// The check reads the current stream handle, which changes whenever MyBass reopens the
		// stream.
		return BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
	}

	private void startPlaying() {
		play().getView().findViewById(com.telvenia.donboscomadagascar.R.id.play_play_pause_button).performClick();
		assertTrue(waitFor(MyBassRulesTest::playing));
	}

	/** Plays, then the stream runs short of data and the stall check polls it for a second; its handle. */
	private int startStalling() {
		startPlaying();
		int first = MyBass.getStreamHandle();
		Tags.stalled = first;
		// A stall check is posted 100 ms ahead, and the 1000 ms advance runs it along with the
		// checks it schedules.
		MyBass.instance.handler.postDelayed(MyBass.instance.stallCheckTask, 100);
		advance(1000);
		return first;
	}

	private static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void audioFocusLossPausesGainResumesDuckLowersAndRestores() {
		startPlaying();
		AudioManager audio = MainActivity.audioManager;
		AudioManager.OnAudioFocusChangeListener focus = MyBass.instance.audioFocusListener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(BASS.BASS_ACTIVE_STOPPED, BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); // was playing at loss: plays again
		assertTrue(waitFor(MyBassRulesTest::playing));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// Ducking lowers the music volume from 5 to 1 while playback goes on.
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(playing());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); // duck only: volume back, playback untouched
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(playing());
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK); // at 1 nothing is saved
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A transient loss stops playback. The user's tap below plays again before focus returns.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(playing());
		app.findViewById(com.telvenia.donboscomadagascar.R.id.playbar_play_pause_button).performClick();
		assertTrue(waitFor(MyBassRulesTest::playing));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); // playing again by the user: no second toggle
		assertTrue(playing());
	}

	@Test
	public void stallCheckShowsBufferingThenRestartsAfterTenSeconds() {
		int first = startStalling();
		assertTrue(MyBass.instance.mStallCount > 0);
		assertTrue(play().getView().findViewById(com.telvenia.donboscomadagascar.R.id.play_circle_progress_bar).isShown());
		// 100 + 200 × 50 = 10,100 ms on the looper clock.
		advance(100 + 200 * 50); // by the 201st check (every 50 ms) it gives up on this stream and plays the URL again
		// This is the delta form of assertEquals, so the count must be exactly 0.
		assertEquals(0, MyBass.instance.mStallCount, 0);
		assertEquals(BASS.BASS_ACTIVE_STOPPED, BASS.BASS_ChannelIsActive(first));
		assertTrue(waitFor(() -> playing() && MyBass.getStreamHandle() != first));
	}

	@Test
	public void stallCheckLeavesAUsersPauseAlone() {
		int first = startStalling();
		MyBass.instance.pausePlayback(); // the user pauses while buffering shows
		advance(100 + 200 * 50);
		// The shadow passes the paused state through, so the stall check sees a pause and neither
		// restarts nor swaps the handle.
		assertEquals(BASS.BASS_ACTIVE_PAUSED, BASS.BASS_ChannelIsActive(first));
		assertEquals(first, MyBass.getStreamHandle());
	}

	@Test
	public void endOfStreamReconnectsWhileOnlineAndGivesUpOfflineAfterSixtyRetries() {
		startPlaying();
		int first = MyBass.getStreamHandle();
		long end = System.currentTimeMillis() + 20000; // the stream ends after its four titles
		while (MyBass.getStreamHandle() == first && System.currentTimeMillis() < end) waitFor(() -> MyBass.getStreamHandle() != first);
		assertTrue(waitFor(MyBassRulesTest::playing));
		// offline: the end sync keeps checking every 1.5 s, then stops on the 61st check
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int second = MyBass.getStreamHandle();
		BASS.BASS_StreamFree(second); // the connection drops
		MyBass.instance.downloadSyncProc.SYNCPROC(0, second, 0, null); // reopens, the connection marked lost
		assertTrue(waitFor(() -> MyBass.getStreamHandle() != second && playing()));
		BASS.BASS_StreamFree(MyBass.getStreamHandle()); // the reopened stream drops too, and sends no end of its own
		MyBass.instance.endSyncProc.SYNCPROC(0, MyBass.getStreamHandle(), 0, null);
		// each check may run up to a frame (15 ms) late while the page animates: 60 checks drift under 1 s
		advance(500 + 59 * 1500 + 1000);
		assertEquals(60, MyBass.instance.endSyncRetries);
		// A further 2500 ms brings the 61st check, which gives up.
		advance(1500 + 1000);
		assertEquals(0, MyBass.instance.endSyncRetries); // given up: reset and stopped
		assertFalse(MyBass.serviceActive);
		assertFalse(playing());
	}

	@Test
	public void aResumedStreamReconnectsWithoutAStopWhenItsConnectionDrops() {
		startPlaying();
		int first = MyBass.getStreamHandle();
		MyBass.instance.pausePlayback();
		// Resuming reuses the paused channel, so its handle stays first until the connection
		// drops.
		MyBass.instance.playMusic(); // resumes the paused channel
		assertTrue(waitFor(MyBassRulesTest::playing));
		long end = System.currentTimeMillis() + 20000; // the stream ends after its four titles
		while (MyBass.serviceActive && MyBass.getStreamHandle() == first && System.currentTimeMillis() < end) waitFor(() -> !MyBass.serviceActive || MyBass.getStreamHandle() != first);
		// The service was never stopped, so the drop led to a reconnect and not a stop.
		assertTrue(MyBass.serviceActive);
		assertTrue(waitFor(() -> playing() && MyBass.getStreamHandle() != first));
	}

	@Test
	public void aStoppedAndDestroyedPlayServiceNoLongerAnswersThePlayersBroadcasts() {
		play().getView().findViewById(com.telvenia.donboscomadagascar.R.id.play_play_pause_button).performClick();
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null));
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The service is built here rather than through playing(), so the test keeps its
		// controller and can destroy it later.
		org.robolectric.android.controller.ServiceController<MyBass.PlayService> service = Robolectric.buildService(MyBass.PlayService.class, start).create().startCommand(0, 1);
		assertTrue(waitFor(MyBassRulesTest::playing));
		MyBass.instance.stopPlayback(); // its stop broadcast takes the service out of the foreground
		idle();
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		service.destroy(); // then Android destroys it
		// the next stream's start asks for the foreground again
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.telvenia.donboscomadagascar.startforeground"));
		idle();
		// After destroy, the broadcast leaves the service out of the foreground, so it no longer
		// answers.
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	private List<String> lookup(Object meta, Object ogg, Object hls) {
		Tags.set = true;
		Tags.meta = meta;
		Tags.ogg = ogg;
		Tags.hls = hls;
		lookups.clear();
		// One metadata update is triggered, and its song lookup shows up as a queued request.
		play().onMetadataUpdate();
		// The looper is moved 600 ms, past the debounce, so the lookup is made.
		advance(600); // past the debounce
		// The result is a copy, since lookups is cleared on each call.
		return new ArrayList<>(lookups);
	}

	@Test
	public void metadataParserFormsAndFallbacks() throws Exception {
		// Records "artist|title" from each queued /songinfo request, taken from its artist and
		// title query parameters.
		queue().addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("/songinfo"))
				lookups.add(android.net.Uri.parse(request.getUrl()).getQueryParameter("artist") + "|"
						+ android.net.Uri.parse(request.getUrl()).getQueryParameter("title"));
		});
		// The pair expected when nothing usable can be parsed from the tags.
		String channel = "Radio Don Bosco|Ny feo mitondra fanantenana";
		// " - " separates artist from title.
		assertEquals(List.of("Mialy and Friends|Morning Light"), lookup("StreamTitle='Mialy and Friends - Morning Light';", null, null));
		// With three "~" parts, the first two become artist and title.
		assertEquals(List.of("A|B"), lookup("StreamTitle='A~B~C';", null, null));
		// With only two "~" parts, the whole text becomes the artist and the title comes from the
		// fallback pair.
		assertEquals(List.of("A~B|Ny feo mitondra fanantenana"), lookup("StreamTitle='A~B';", null, null));
		// "&amp;" is unescaped, and the double space in the title becomes one.
		assertEquals(List.of("Tom & Jerry|Night Song"), lookup("StreamTitle='Tom &amp; Jerry - Night  Song';", null, null));
		assertEquals(List.of(channel), lookup("StreamTitle='';", null, null));
		assertEquals(List.of(channel), lookup("StreamTitle='Broken - no end", null, null));
		assertEquals(List.of(channel), lookup("icy-name only", null, null));
		// Vorbis comment keys match whatever their case.
		assertEquals(List.of("X|Y"), lookup(null, new String[] {"ARTIST=X", "title=Y"}, null));
		assertEquals(List.of(channel), lookup(null, new String[] {"GENRE=Z"}, null));
		// The text after the EXTINF comma becomes the title, and the artist comes from the
		// fallback pair.
		assertEquals(List.of("Radio Don Bosco|Song"), lookup(null, null, "#EXTINF:10,Song"));
		// With no comma, the HLS form yields no lookup at all, not even the fallback.
		assertEquals(List.of(), lookup(null, null, "no comma"));
		// a channel whose metadata comes from its provider ignores stream tags
		PlayFragment.currentChannel = RadioTelveniaApplication.getAppState().getAudioChannels().get(1);
		assertEquals(List.of(), lookup("StreamTitle='A - B';", null, null));
	}
}
