/*
 * Tests the menu tab: which cards show for the configured sections, the screens they push onto the
 * menu's anchor and the title bar's back button, the schedule with its on-air mark, frequencies,
 * and the favourites page filled by the player's heart. For the whole class the backend serves a
 * temporary copy of the sample data with a generated schedule.json. start() edits the loaded
 * AppState through whenInitialized, before the pages are built, and may be called several times in
 * one test to relaunch with another configuration. Lists are awaited through rows(), which reads
 * the adapter's count, and rows are read after an idle so that they are laid out.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.donboscomadagascar.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import app.adapters.PlanningAdapter;
import app.fragments.*;
import app.models.AppState;
import app.models.PlanningItem;
import app.models.RadioChannel;
import app.models.SongInfo;
import backend.BackendServer;

/** The menu tab: its cards, the sections they open, the schedule, frequencies and favourites. */
public class MenuTest extends AppTest {

	/** Every day the same three programmes: never on air, on air all day, also on air but listed after. */
	private static final String SCHEDULE_DAY = "[{\"title\":\"Early\",\"startTime\":\"24:00\",\"endTime\":\"24:00\",\"startHour\":\"7h\"},"
			+ "{\"title\":\"Now\",\"startTime\":\"00:00\",\"endTime\":\"23:59\",\"startHour\":\"\",\"time\":\"08:30:00\"},"
			+ "{\"title\":\"Later\",\"startTime\":\"00:00\",\"endTime\":\"23:59\",\"startHour\":\"\",\"time\":\"9h\"}]";

	/**
	 * Shared by the class hooks: written by serveSchedule and deleted after the last test.
	 */
	private static Path dataDir;
	private MainActivity app;
	/**
	 * The full section list seen at the first start of a test. Each later start copies it again,
	 * so trimming by one start never carries over to the next.
	 */
	private List<RadioChannel> allSections;

	/** The sample data plus schedule.json, served from a temp copy. */
	@BeforeClass
	public static void serveSchedule() throws Exception {
		// JUnit runs the base class's @BeforeClass first, so the sample-data backend is already
		// running; it is stopped and restarted on the copy. The base class's @AfterClass stops it
		// after deleteData.
		BackendServer.stop();
		Path dir = dataDir = Files.createTempDirectory("menu-data"), data = Paths.get("backend/data");
		try (Stream<Path> files = Files.walk(data)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Directories come before their contents in the walk, so they are created before
				// any file is copied into them. REPLACE_EXISTING lets a file overwrite its copy if
				// one is already there.
				Path to = dir.resolve(data.relativize(file).toString());
				if (Files.isDirectory(file)) Files.createDirectories(to);
				else Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		StringBuilder days = new StringBuilder("{");
		// A comma goes before every day but the first, because the builder holds only "{" until
		// the first day is added. The result maps mon to sun, each to the same three programmes.
		for (String day : new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) days.append(days.length() > 1 ? "," : "").append('"').append(day).append("\":").append(SCHEDULE_DAY);
		Files.write(dir.resolve("schedule.json"), days.append('}').toString().getBytes("UTF-8"));
		BackendServer.start(8765, dir.toString());
	}

	@AfterClass
	public static void deleteData() throws Exception {
		try (Stream<Path> files = Files.walk(dataDir)) {
			// Reverse order lists paths deeper in the tree before their parents, so files and
			// subfolders are deleted before the directories holding them.
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	/** (Re)starts the app, the configuration changed as given before the pages are built. */
	private MainActivity start(Consumer<AppState> change) {
		// A relaunch inside the same test leaves the previous activity behind.
		if (controller != null) {
			// The previous activity is stopped, not destroyed, so that work its play page still has
			// queued finds it attached; the new page makes its own player.
			controller.pause().stop();
			controller = null;
			com.telvenia.radioxdevel.utils.MyBass.instance = null;
		}
		// The callback edits the loaded state before the pages are built from it.
		RadioTelveniaApplication.getInstance().whenInitialized(() -> {
			AppState state = RadioTelveniaApplication.getAppState();
			if (allSections == null) allSections = new ArrayList<>(state.sections);
			state.sections = new ArrayList<>(allSections);
			change.accept(state);
		});
		// Each start lands on the menu page, so the tests begin from the menu's first screen.
		app = startApp();
		app.selectPage(MainActivity.menuPageIndex);
		idle();
		return app;
	}

	private static void keep(AppState state, String... types) {
		// The media tab's dashboard needs the social links, which have no menu card.
		state.sections.removeIf(section -> !section.type.equals("Social") && !Arrays.asList(types).contains(section.type));
	}

	private static RadioChannel section(String type) {
		return RadioTelveniaApplication.getAppState().getSection(type);
	}

	private static void setMenuType(AppState state, int type) {
		try {
			// The menu type is set by reflection, and a failure becomes an AssertionError so that
			// the test fails.
			Field field = AppState.MenuConfig.class.getField("menuType");
			field.setAccessible(true);
			field.setInt(state.menuConfig, type);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Fragment shown() {
		// The menu page shows its current screen in its anchor; pushed screens replace it there.
		return app.getPageFragment(MainActivity.menuPageIndex).getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
	}

	private String title() {
		return ((TextView) app.findViewById(R.id.main_textview_title)).getText().toString();
	}

	private int rows(int recyclerId) {
		RecyclerView list = app.findViewById(recyclerId);
		// Returns -1 while the list or its adapter does not exist yet, so that a wait for a count
		// cannot match early.
		return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Clicks a card and checks the menu tab shows its screen. */
	private Fragment open(int card, Class<?> screen) {
		app.findViewById(card).performClick();
		idle();
		// Waits because some screens show up only after a delay, such as the podcasts opening a
		// second later.
		assertTrue(screen.getSimpleName() + " shown", waitFor(() -> screen.isInstance(shown())));
		return shown();
	}

	/** The title bar's back button, visible over a pushed screen, returns to the screen under it. */
	private void back(Class<?> screen) {
		assertEquals(View.VISIBLE, app.findViewById(R.id.back_imagebutton).getVisibility());
		app.findViewById(R.id.back_imagebutton).performClick();
		idle();
		assertTrue(screen.isInstance(shown()));
	}

	@Test
	public void cardsOpenTheirSectionsAndBackReturns() {
		start(state -> {});
		// With the full sample configuration the menu's first screen is the card menu.
		assertTrue(shown() instanceof DefaultMenuFragment);
		open(R.id.menu_last_songs_card_view, ChannelsFragment.class);
		// Last songs come from the section's url: three rows, with "Morning Light" first.
		assertTrue(waitFor(() -> rows(R.id.channels_recycler_view) == 3));
		idle();
		RecyclerView songs = app.findViewById(R.id.channels_recycler_view);
		assertEquals("Morning Light", text(songs.getChildAt(0), R.id.podcast_title_textview));
		assertEquals("Last songs", title());
		back(DefaultMenuFragment.class);

		open(R.id.menu_news_card_view, NewsFragment.class);
		ListView news = app.findViewById(R.id.news_listview);
		assertTrue(waitFor(() -> news.getAdapter().getCount() == 3));
		assertEquals("Youth festival opens this Saturday in Antananarivo", news.getAdapter().getItem(0));
		back(DefaultMenuFragment.class);

		open(R.id.menu_html_card_view, WebFragment.class);
		// The html card loads the section's page in the web view and titles the bar with the
		// section's title.
		assertEquals("http://127.0.0.1:8765/about.html", shadowOf((WebView) app.findViewById(R.id.web_webview)).getLastLoadedUrl());
		assertEquals("About us", title());
		back(DefaultMenuFragment.class);

		open(R.id.menu_podcast_card_view, PodcastCategoryFragment3.class);
		back(DefaultMenuFragment.class);
		open(R.id.menu_video_podcast_card_view, PodcastVideoCategoryFragment.class);
		back(DefaultMenuFragment.class);
		// A JSON feed opens JsonFeedFragment: feed 2 lists its two categories, feed 1's single one goes on to its list.
		open(R.id.menu_jsonfeed2_card_view, JsonFeedFragment.class);
		back(DefaultMenuFragment.class);
		open(R.id.menu_jsonfeed1_card_view, PodcastListFragment.class);
		back(DefaultMenuFragment.class);

		// On the menu's first screen back leaves the tab, it does not empty it.
		assertEquals(View.GONE, app.findViewById(R.id.back_imagebutton).getVisibility());
		app.onBackPressed();
		idle();
		assertEquals(MainActivity.audioPageIndex, app.getCurrentPage());
		assertTrue(shown() instanceof DefaultMenuFragment);
	}

	/**
	 * The schedule lists today's programmes; the on-air card marks the first whose hours hold now;
	 * the hour is startHour, else time's first five characters (a shorter time whole).
	 */
	@Test
	public void scheduleListsTheDayMarksTheOnAirProgrammeAndOpensDetails() {
		// The planning section is pointed at the generated schedule, which lists the same three
		// programmes every day.
		start(state -> section("Planning").url = "http://127.0.0.1:8765/schedule.json");
		open(R.id.menu_planning_card_view, PlanningSchedule.class);
		assertEquals("Schedule", title());
		assertTrue(waitFor(() -> rows(R.id.planning_schedule_recycler_view) == 3));
		idle();
		RecyclerView list = app.findViewById(R.id.planning_schedule_recycler_view);
		// Hours traced from SCHEDULE_DAY: "7h" is Early's startHour. Now has an empty startHour,
		// so the first five characters of "08:30:00" give "08:30". Later's time "9h" is shorter
		// than five characters and is shown whole.
		String[][] expected = {{"Early", "7h"}, {"Now", "08:30"}, {"Later", "9h"}};
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(expected[i][0], text(row, R.id.planning_title_textview));
			assertEquals(expected[i][1], text(row, R.id.planning_item_hour_start_textview));
			// Early's hours never hold now. Now and Later both span the whole day, so only Now,
			// the first listed, gets the on-air card; the row's title is the assertion message.
			assertEquals(expected[i][0], i == 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.planning_onair_cardview).getVisibility());
		}
		assertEquals("Now", PlanningSchedule.getCurrentItem().title);

		// Clicking the third row pushes its detail screen, whose title and title bar both show the
		// programme.
		list.getChildAt(2).performClick();
		idle();
		assertTrue(shown() instanceof PlanningDetailFragment);
		assertEquals("Later", text(app.findViewById(R.id.pages), R.id.planning_detail_title_textview));
		assertEquals("Later", title());
		// Two backs: from the detail to the schedule, then to the card menu.
		back(PlanningSchedule.class);
		back(DefaultMenuFragment.class);
	}

	/** A day the schedule's list is updated to replaces the rows it showed. */
	@Test
	public void scheduleShowsTheDayItIsUpdatedTo() throws Exception {
		start(state -> section("Planning").url = "http://127.0.0.1:8765/schedule.json");
		open(R.id.menu_planning_card_view, PlanningSchedule.class);
		assertTrue(waitFor(() -> rows(R.id.planning_schedule_recycler_view) == 3));
		RecyclerView list = app.findViewById(R.id.planning_schedule_recycler_view);
		((PlanningAdapter) list.getAdapter()).updateItems(PlanningItem.parseSchedule(new org.json.JSONObject(
				"{\"mon\":[{\"title\":\"Monday\",\"startTime\":\"10:00\",\"endTime\":\"11:00\"}]}")).get("mon"), "mon");
		// Waits for both the adapter count and the laid-out children, so the row read below is the
		// new one.
		assertTrue(waitFor(() -> rows(R.id.planning_schedule_recycler_view) == 1 && list.getChildCount() == 1));
		assertEquals("Monday", text(list.getChildAt(0), R.id.planning_title_textview));
	}

	@Test
	public void onlyConfiguredSectionsShowAsCardsLabelledByTitle() {
		start(state -> {
			keep(state, "LastSongs", "Planning", "Podcast", "Html", "JsonFeed1", "Frequencies");
			// An empty url hides the last songs card even though its section is kept.
			section("LastSongs").url = "";
			section("Html").url = "https://www.youtube.com/watch?v=menu";
		});
		assertTrue(shown() instanceof DefaultMenuFragment);
		int[] cards = {R.id.menu_channels_card_view, R.id.menu_last_songs_card_view, R.id.menu_planning_card_view, R.id.menu_news_card_view,
				R.id.menu_podcast_card_view, R.id.menu_html_card_view, R.id.menu_video_podcast_card_view, R.id.menu_jsonfeed1_card_view,
				R.id.menu_jsonfeed2_card_view, R.id.menu_frequencies_card_view};
		List<String> visible = new ArrayList<>();
		// Collects the resource names of the cards that are visible, so a failure shows which card
		// was unexpected.
		for (int card : cards) if (app.findViewById(card).getVisibility() == View.VISIBLE) visible.add(app.getResources().getResourceEntryName(card));
		// Channels, news and video podcasts have no section left, last songs have no url, and feed
		// 2 was removed, so their cards are hidden.
		assertEquals(Arrays.asList("menu_planning_card_view", "menu_podcast_card_view", "menu_html_card_view", "menu_jsonfeed1_card_view",
				"menu_frequencies_card_view"), visible);
		// Each card is labelled with its section's title.
		assertEquals("Podcasts", ((TextView) app.findViewById(R.id.menu_podcast_textview)).getText().toString());
		assertEquals("About us", ((TextView) app.findViewById(R.id.menu_html_textview)).getText().toString());
		assertEquals("Articles", ((TextView) app.findViewById(R.id.menu_jsonfeed1_textview)).getText().toString());

		// A YouTube page goes to the host, which hands it to a viewer; the menu stays.
		app.findViewById(R.id.menu_html_card_view).performClick();
		idle();
		// The YouTube page is handed to a viewer as an activity start, and the menu's screen does
		// not change.
		assertEquals("https://www.youtube.com/watch?v=menu", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(shown() instanceof DefaultMenuFragment);
	}

	@Test
	public void aSingleSectionOpensDirectly() {
		// The podcasts alone open a second later (last songs, planning, news or video podcasts at once, below).
		start(state -> keep(state, "Podcast"));
		assertTrue(shown() instanceof DefaultMenuFragment);
		assertTrue(waitFor(() -> shown() instanceof PodcastCategoryFragment3));
		// The html page alone, or two sections, keep the menu.
		start(state -> keep(state, "Html"));
		assertTrue(shown() instanceof DefaultMenuFragment);
		start(state -> keep(state, "News", "LastSongs"));
		assertTrue(shown() instanceof DefaultMenuFragment);
		// Last songs without a url do not count (nor does the social section, which has no card).
		start(state -> {
			keep(state, "LastSongs", "News");
			section("LastSongs").url = "";
		});
		// Only news counts, so the menu opens NewsFragment as its first screen, without a back
		// button.
		assertTrue(shown() instanceof NewsFragment);
		assertEquals(View.GONE, app.findViewById(R.id.back_imagebutton).getVisibility());
		// Back leaves the tab and returns to the audio page.
		app.onBackPressed();
		assertEquals(MainActivity.audioPageIndex, app.getCurrentPage());
	}

	@Test
	public void menuTypeChoosesTheFirstScreen() {
		// The configured menu type picks the menu's first screen: type 1 opens the schedule and
		// type 4 the podcast categories.
		start(state -> setMenuType(state, 1));
		assertTrue(shown() instanceof PlanningSchedule);
		start(state -> setMenuType(state, 4));
		assertTrue(shown() instanceof PodcastCategoryFragment);
		// The large-screen qualifier holds for the rest of this test, and with it type 5 gives the
		// card menu.
		RuntimeEnvironment.setQualifiers("+large");
		start(state -> setMenuType(state, 5));
		assertTrue(shown() instanceof DefaultMenuFragment);
	}

	@Test
	public void channelsCardOnTvOpensTheChannelsDialog() {
		// In television UI mode the channels card shows, and clicking it opens a dialog of the
		// three channels rather than a screen.
		shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
				.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		start(state -> {});
		assertEquals(View.VISIBLE, app.findViewById(R.id.menu_channels_card_view).getVisibility());
		app.findViewById(R.id.menu_channels_card_view).performClick();
		idle();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		ListView channels = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
		assertEquals(3, channels.getAdapter().getCount());
		// The dialog's rows are channel names, and row 1 is the second channel.
		assertEquals("RDB Youth", channels.getAdapter().getItem(1));
	}

	@Test
	public void frequenciesCardListsTheChannelFrequencies() {
		start(state -> {});
		open(R.id.menu_frequencies_card_view, FrequencyFragment.class);
		assertEquals("Frequencies", title());
		// Three frequencies are listed, each row titled with its place.
		assertTrue(waitFor(() -> rows(R.id.frequence_list_recycler_view) == 3));
		idle();
		RecyclerView list = app.findViewById(R.id.frequence_list_recycler_view);
		assertEquals("Antananarivo", text(list.getChildAt(0), R.id.podcast_title_textview));
		back(DefaultMenuFragment.class);
	}

	/** A failing frequency request that answers after the user has gone back is only logged. */
	@Test
	public void frequencyErrorAfterLeavingTheScreenIsLogged() {
		start(state -> section("Frequencies").url = "http://127.0.0.1:8765/missing.json");
		app.findViewById(R.id.menu_frequencies_card_view).performClick();
		// Running the pending transaction creates the frequency screen, and with it the request is
		// sent.
		app.getPageFragment(MainActivity.menuPageIndex).getChildFragmentManager().executePendingTransactions(); // the request is sent
		app.onBackPressed(); // before the answer
		long end = System.currentTimeMillis() + 1000;
		// Lets a second of real time pass while the looper runs, so the failed answer arrives
		// after the screen was left; the test passes if nothing crashes.
		waitFor(() -> System.currentTimeMillis() > end);
		assertTrue(shown() instanceof DefaultMenuFragment);
	}

	/** Without a podcast section a feed still opens; last songs without a url hide their card. */
	@Test
	public void feedWithoutPodcastSectionAndLastSongsWithoutUrl() {
		start(state -> {
			keep(state, "LastSongs", "JsonFeed2");
			// A null url hides the card, as an empty one does.
			section("LastSongs").url = null;
		});
		assertEquals(View.GONE, app.findViewById(R.id.menu_last_songs_card_view).getVisibility());
		open(R.id.menu_jsonfeed2_card_view, JsonFeedFragment.class);
		// Feed 2 lists its two categories even with no podcast section present.
		assertTrue(waitFor(() -> rows(R.id.podcast_category_list_recycler_view) == 2));
	}

	@Test
	public void favouritesPageListsTheSongsAddedWithTheHeart() {
		start(state -> {});
		app.selectPage(MainActivity.audioPageIndex);
		String[][] songs = {{"Tiana Rakoto", "Hira ho an'ny Fiainana", "http://127.0.0.1:8765/images/cover1.png"}, {"Mialy and Friends", "Morning Light", ""}};
		for (String[] song : songs) {
			// The song the stream's metadata makes current (the live radio tests follow that path).
			PlayFragment.currentSong = SongInfo.Builder.create(song[0], song[1]).setCoverUrl(song[2]).build();
			// Each tap adds the current song to the favourites and shows a snackbar.
			app.findViewById(R.id.play_heart_button).performClick();
			idle();
		}
		// The snackbar's action opens the page on its favourites tab (selectTab(1)).
		app.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		idle();
		// The snackbar of the last add opens the favourites page.
		assertEquals(MainActivity.favoritesPageIndex, app.getCurrentPage());
		TabLayout tabs = app.findViewById(R.id.favorites_tab_layout);
		assertEquals(1, tabs.getSelectedTabPosition());
		// Two favourites are listed; containsAll checks the titles without fixing their order.
		assertTrue(waitFor(() -> rows(R.id.favorites_recycler_view) == 2));
		idle();
		RecyclerView list = app.findViewById(R.id.favorites_recycler_view);
		List<String> listed = new ArrayList<>();
		for (int i = 0; i < 2; i++) listed.add(text(list.getChildAt(i), R.id.podcast_title_textview));
		assertTrue(listed.containsAll(Arrays.asList(songs[0][1], songs[1][1])));

		// The other tab lists the last songs of the section's url; a heart taken back leaves the favourites.
		tabs.getTabAt(0).select();
		// Tab 0 lists the three last songs from the section's url.
		assertTrue(waitFor(() -> rows(R.id.favorites_recycler_view) == 3));
		app.selectPage(MainActivity.audioPageIndex);
		// The current song is still the last one set, "Morning Light"; the heart takes it back out
		// of the favourites.
		app.findViewById(R.id.play_heart_button).performClick();
		((FavoritesFragment) app.getPageFragment(MainActivity.favoritesPageIndex)).selectTab(1);
		app.selectPage(MainActivity.favoritesPageIndex);
		// After tab 1 is selected again and the page shown, the favourites list holds only the
		// first song.
		assertTrue(waitFor(() -> rows(R.id.favorites_recycler_view) == 1));
	}
}
