/*
 * Runs the whole app start against the local backend through startApp, finds pages through
 * getPageFragment, drives tabs with clicks and settles each step with idle. Tests that stop the
 * backend reload the configuration themselves and restart the backend in finally, so later tests
 * find it running.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvenia.donboscomadagascar.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.fragments.FavoritesFragment;
import app.fragments.MediaWrapperFragment;
import app.fragments.MenuWrapperFragment;
import app.fragments.NewsFragment;
import app.fragments.PlayFragment;
import app.fragments.PodcastWrapperFragment;
import backend.BackendServer;

/** The start: the configuration from the backend, the pages and tabs, back. */
public class AppStartTest extends AppTest {

	@Test
	public void configurationLoadsAndPlayPageShowsDefaultChannel() {
		MainActivity activity = startApp();
		assertEquals(RadioTelveniaApplication.InitStatus.DONE, RadioTelveniaApplication.initStatus);
		assertEquals("Radio Don Bosco", RadioTelveniaApplication.getAppState().getDefaultChannel().name);
		assertTrue(activity.getPageFragment(MainActivity.audioPageIndex) instanceof PlayFragment);
		assertEquals("Radio Don Bosco", ((TextView) activity.findViewById(R.id.play_artist_text_view)).getText().toString());
		assertEquals("Radio Don Bosco", ((TextView) activity.findViewById(R.id.main_textview_title)).getText().toString());
	}

	@Test
	public void backendDownSetsErrorAndShowsCheckConnection() throws Exception {
		// Waits out the load begun at application start so it cannot finish after the reload and
		// replace ERROR.
		waitFor(() -> RadioTelveniaApplication.initStatus != RadioTelveniaApplication.InitStatus.LOADING);
		BackendServer.stop();
		try {
			// Reloading sets LOADING again, so the activity starts while this failing load is
			// pending.
			RadioTelveniaApplication.getInstance().loadConfiguration();
			MainActivity activity = startApp();
			assertEquals(RadioTelveniaApplication.InitStatus.ERROR, RadioTelveniaApplication.initStatus);
			TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
			assertEquals(activity.getString(R.string.splash_dialog_check_connection_msg), message.getText().toString());
			// No play page is created without a configuration.
			assertNull(activity.getPageFragment(MainActivity.audioPageIndex));
		} finally {
			BackendServer.start(8765, "backend/data");
		}
	}

	@Test
	public void tabBarReachesEachPage() {
		MainActivity activity = startApp();
		LinearLayout tabs = activity.findViewById(R.id.tab_bar);
		// Six tabs, two of them play pages; each tab's page class is checked by its position.
		assertEquals(6, tabs.getChildCount());
		Class<?>[] expected = {PlayFragment.class, PlayFragment.class, MenuWrapperFragment.class,
				MediaWrapperFragment.class, PodcastWrapperFragment.class, FavoritesFragment.class};
		// Walks from the last tab down, so each click moves away from the page the previous click
		// opened.
		for (int i = tabs.getChildCount() - 1; i >= 0; i--) {
			tabs.getChildAt(i).performClick();
			idle();
			Fragment page = activity.getPageFragment(activity.getCurrentPage());
			assertEquals(i, activity.getCurrentPage());
			assertTrue(expected[i].isInstance(page));
			// A page that is attached but hidden or paused fails this check.
			assertTrue(page.isResumed() && page.isVisible());
		}
	}

	/** A tab page whose view is rebuilt keeps its screens: its first screen is not pushed again. */
	@Test
	public void rebuiltTabPagesKeepTheirScreens() {
		MainActivity activity = startApp();
		for (int page : new int[]{MainActivity.menuPageIndex, MainActivity.mediaPageIndex, MainActivity.podcastPageIndex}) {
			Fragment wrapper = activity.getPageFragment(page);
			// Detach then attach destroys and rebuilds the wrapper's view while the fragment and
			// its child back stack stay.
			activity.getSupportFragmentManager().beginTransaction().detach(wrapper).commitNow();
			activity.getSupportFragmentManager().beginTransaction().attach(wrapper).commitNow();
			idle();
			// Exactly one entry: rebuilding the view did not push the first screen a second time.
			assertEquals(1, wrapper.getChildFragmentManager().getBackStackEntryCount());
			// The kept screen has its view again.
			assertNotNull(wrapper.getChildFragmentManager().getFragments().get(0).getView());
		}
	}

	@Test
	public void backPopsPushedMenuScreen() {
		MainActivity activity = startApp();
		// The news strip on the play page opens News on the menu page.
		activity.findViewById(R.id.play_audio_news_scroll_layout).performClick();
		idle();
		Fragment menu = activity.getPageFragment(MainActivity.menuPageIndex);
		assertEquals(MainActivity.menuPageIndex, activity.getCurrentPage());
		assertNotNull(menu.getChildFragmentManager().findFragmentByTag(NewsFragment.TAG));
		// Counted rather than fixed, since the menu page may already hold screens beneath News.
		int pushed = menu.getChildFragmentManager().getBackStackEntryCount();
		activity.onBackPressed();
		idle();
		// Back pops one screen of the current tab instead of leaving the activity.
		assertEquals(pushed - 1, menu.getChildFragmentManager().getBackStackEntryCount());
		assertNull(menu.getChildFragmentManager().findFragmentByTag(NewsFragment.TAG));
	}
}
