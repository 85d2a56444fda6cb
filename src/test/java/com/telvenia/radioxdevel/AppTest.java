/*
 * Base for the app's Robolectric tests. A class-wide backend is started on a fixed local port from
 * the sample data, and each test launches MainActivity against it through startApp. Before each
 * test the player's and the screens' statics are reset. After each test the activity is torn down,
 * the audio library is freed, and both the app's request queue and the image loader's singleton
 * are stopped, so nothing in flight reaches the next test. Subclasses drive the UI with idle and
 * waitFor, which advance the main looper while network and player threads keep running in real
 * time.
 */
package com.telvenia.radioxdevel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.squareup.picasso.Picasso;
import com.telvenia.radioxdevel.utils.MyBass;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import app.fragments.FrequencyFragment;
import app.fragments.JsonFeedFragment;
import app.fragments.PlayFragment;
import app.fragments.PodcastCategoryFragment;
import app.fragments.PodcastCategoryFragment3;
import app.fragments.PodcastVideoCategoryFragment;

import backend.BackendServer;

/** Starts the backend stand-in once and the app against it, as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ActivityController<MainActivity> controller;

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start(8765, "backend/data");
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	/** Launches MainActivity and waits for the configuration to load. */
	protected MainActivity startApp() {
		// setup() takes the activity through create, start and resume. The wait then ends once
		// initialisation has either loaded or failed, and idle runs whatever that outcome posted
		// to the main looper.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> RadioTelveniaApplication.initStatus != RadioTelveniaApplication.InitStatus.LOADING);
		idle();
		return controller.get();
	}

	/**
	 * Runs everything already due on the main looper without advancing its clock; delayed work
	 * stays queued.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (8 s at most). */
	protected static boolean waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time, and the condition is checked first, so a condition that
		// already holds returns at once without touching the looper. Each round advances the main
		// looper's clock by 50 ms and sleeps 20 ms of real time so background threads can
		// progress. Returns false on timeout or interruption; callers assert the result.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** Each test is a new start of the app's process: no stream, and the statics its screens keep start empty. */
	@Before
	public void freshProcess() throws Exception {
		// The audio library is freed so its next initialisation starts with no open stream.
		BASS.BASS_Free();
		MyBass.instance = null;
		MyBass.serviceActive = MyBass.playbackFlag = MyBass.endSyncEnabled = false;
		RadioTelveniaApplication.currentPodcast = null;
		PlayFragment.currentChannel = PlayFragment.videoChannel = null;
		PlayFragment.currentSong = null;
		PlayFragment.customCoverBitmap = null;
		FrequencyFragment.lastRequestTime = null;
		// These fields are reached by reflection. Each screen gets its own new empty TreeMap, so
		// one test's cached categories and refresh times never shape another's.
		setStatic(JsonFeedFragment.class, "lastFetchTime", null);
		for (Class<?> screen : new Class<?>[]{PodcastCategoryFragment.class, PodcastCategoryFragment3.class, PodcastVideoCategoryFragment.class}) {
			setStatic(screen, "lastRefreshTime", null);
		}
		for (Class<?> screen : new Class<?>[]{PodcastCategoryFragment.class, PodcastCategoryFragment3.class, PodcastVideoCategoryFragment.class, JsonFeedFragment.class}) {
			setStatic(screen, "categories", new TreeMap<>());
		}
	}

	/** Stops the streams, and no request or cover of this test reaches the next test's screen. */
	@After
	public void closeApp() throws Exception {
		// The controller is null when a test has already destroyed the activity itself.
		if (controller != null) controller.pause().stop().destroy();
		BASS.BASS_Free();
		// The queue is a private field. Stopping it keeps late answers to this test's requests
		// from being delivered into the next test's screens.
		Field queue = RadioTelveniaApplication.class.getDeclaredField("requestQueue");
		queue.setAccessible(true);
		((RequestQueue) queue.get(RadioTelveniaApplication.getInstance())).stop();
		// The field is cleared before shutdown because Picasso refuses to shut down the instance
		// it holds as its singleton. An empty field also makes the next test's Picasso.get build a
		// fresh loader.
		Field picasso = Picasso.class.getDeclaredField("singleton");
		picasso.setAccessible(true);
		Picasso images = (Picasso) picasso.get(null);
		picasso.set(null, null);
		if (images != null) images.shutdown();
	}

	/**
	 * Sets a possibly private static field; any reflection failure propagates and fails the test.
	 */
	protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The newest live thread that runs a class PlayFragment declares in the given method, or null. */
	protected static Thread playWorker(String method) throws ClassNotFoundException {
		// Scans every live thread. A thread matches when its own class, or the class of any frame
		// on its stack, is an anonymous class of PlayFragment (a name such as PlayFragment$2)
		// whose enclosing method has the given name. Among matches the highest thread id is kept.
		Thread found = null;
		for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			java.util.List<String> names = new java.util.ArrayList<>(java.util.List.of(entry.getKey().getClass().getName()));
			for (StackTraceElement frame : entry.getValue()) names.add(frame.getClassName());
			for (String name : names) {
				if (name.matches(java.util.regex.Pattern.quote(PlayFragment.class.getName()) + "\\$\\d+")
						&& method.equals(Class.forName(name).getEnclosingMethod().getName())
						&& (found == null || entry.getKey().getId() > found.getId())) found = entry.getKey();
			}
		}
		return found;
	}
}
