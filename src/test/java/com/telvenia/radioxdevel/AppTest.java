package com.telvenia.radioxdevel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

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
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> RadioTelveniaApplication.initStatus != RadioTelveniaApplication.InitStatus.LOADING);
		idle();
		return controller.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	protected static boolean waitFor(BooleanSupplier condition) {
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

	@After
	public void closeApp() {
		if (controller != null) controller.pause().stop().destroy();
		com.telvenia.radioxdevel.utils.MyBass.instance = null;
		RadioTelveniaApplication.currentPodcast = null;
	}
}
