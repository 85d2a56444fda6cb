/*
 * Drives the app end to end through MainActivity under Robolectric, covering podcast and video
 * catalogues, category and subcategory screens, episode lists, details, and audio playback in the
 * play page's podcast mode. It also checks Podcast's JSON parsing rules directly. Before the class
 * runs, a local BackendServer is started on port 8765 over a temporary copy of backend/data, so
 * each test can rewrite, empty or delete catalogue files. The four catalogue files are copied back
 * before every test. Most tests follow one path: start the app, open a card or tab, wait for a
 * fragment under an anchor, read or click RecyclerView rows, and wait for playback or a started
 * intent.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.donboscomadagascar.R;
import com.un4seen.bass.BASS;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import app.adapters.PodcastEpisodeAdapter;
import app.fragments.DefaultMenuFragment;
import app.fragments.JsonFeedFragment;
import app.fragments.PlayFragment;
import app.fragments.PodcastCategoryFragment3;
import app.fragments.PodcastDetailsFragment;
import app.fragments.PodcastListFragment;
import app.fragments.PodcastVideoCategoryFragment;
import app.models.Podcast;
import app.models.RadioChannel;
import backend.BackendServer;
import com.telvenia.radioxdevel.utils.MyBass;

/** Podcast catalogues, episode lists, details and the play page's podcast mode. */
public class PodcastTest extends AppTest {

	private static Path data;
	/**
	 * Activity from the current test's startApp call; every instance helper that selects pages,
	 * finds views or reads started activities goes through it.
	 */
	private MainActivity app;

	/** Serves a copy of backend/data, so a test may break or empty a catalogue. */
	@BeforeClass
	public static void serveCopy() throws Exception {
		BackendServer.stop();
		data = Files.createTempDirectory("podcast-data");
		// Files.walk visits a directory before its contents, so each directory exists before files
		// are copied into it; try-with-resources closes the walk's stream.
		try (java.util.stream.Stream<Path> files = Files.walk(Paths.get("backend/data"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Maps a source path to the same relative place under the copy; the root itself
				// relativizes to an empty path and resolves to data, which already exists.
				Path to = data.resolve(Paths.get("backend/data").relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// From here on, catalogue URLs and stream URLs such as /stream/... and /about.html are
		// served out of the copy.
		BackendServer.start(8765, data.toString());
	}

	/**
	 * Only these four catalogues are restored; extra files a test writes, such as audio/paul.mp3,
	 * stay in the copy. REPLACE_EXISTING also recreates a file that a test deleted.
	 */
	@Before
	public void restoreCatalogues() throws Exception {
		// Tests rewrite or delete these catalogue files, so each test starts from the originals.
		for (String name : new String[]{"podcasts.json", "video_podcasts.json", "feed1.json", "feed2.json"}) {
			Files.copy(Paths.get("backend/data", name), data.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Lets covers on their way arrive while the app runs. */
	@After
	public void letCoversArrive() {
		// Waits 500 ms of wall-clock time, not Robolectric's clock, so background work started
		// during the test can finish while the app still exists.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	// The jobs, through MainActivity

	@Test
	public void podcastTabOpensCategorySubcategoryEpisodeAndDetailsWhoseCoverPlays() {
		// Walks the podcast tab from category to subcategory, then to an episode, then to details,
		// and checks that the details cover starts playback.
		app = startApp();
		app.selectPage(MainActivity.podcastPageIndex);
		RecyclerView list = list(shown(R.id.podcast_wrapper_anchor, PodcastCategoryFragment3.class));
		// The categories come from the served podcasts.json; assertRows waits for them because the
		// response arrives asynchronously.
		assertRows(list, R.id.podcast_category_title_textview, "Faith", "Youth");
		click(list, 0);
		list = list(shown(R.id.podcast_wrapper_anchor, JsonFeedFragment.class));
		assertRows(list, R.id.podcast_category_title_textview, "Bible Stories", "Sunday Homily");
		click(list, 1);
		PodcastListFragment episodes = shown(R.id.podcast_wrapper_anchor, PodcastListFragment.class);
		assertEquals("Sunday Homily", text(episodes.getView(), R.id.podcast_list_category_title_textview));
		list = list(episodes);
		assertRows(list, R.id.podcast_title_textview, "Hope in small things", "Walking together");
		click(list, 1); // has a subcategory: details, not playback
		View details = shown(R.id.podcast_wrapper_anchor, PodcastDetailsFragment.class).getView();
		assertEquals("Walking together", text(details, R.id.podcast_details_title_textview));
		assertTrue(text(details, R.id.podcast_details_description_textview).contains("The homily of the second Sunday."));
		assertNotNull(((android.widget.ImageView) details.findViewById(R.id.podcast_details_cover_imageview)).getDrawable());
		// Nothing is playing yet: opening the details must not set the current podcast; only the
		// cover click does.
		assertEquals(null, RadioTelveniaApplication.currentPodcast);
		details.findViewById(R.id.podcast_details_cover_imageview).performClick();
		// The cover click switches to the audio page in podcast mode, and the episode's place in
		// its list, 1, becomes the index used by previous and next.
		assertTrue(waitFor(() -> app.getCurrentPage() == MainActivity.audioPageIndex && PlayFragment.isPodcastMode()));
		assertEquals("Walking together", RadioTelveniaApplication.currentPodcast.title);
		assertEquals(Integer.valueOf(1), PodcastDetailsFragment.podcastIndex);
		assertTrue(playing());
	}

	/**
	 * Covers a feed episode end to end: playback, position and duration, seeking, previous and
	 * next with wrap-around, the episode list button, and back to live.
	 */
	@Test
	public void feedEpisodePlaysInPodcastModeWithPositionSeekSkipWrapListAndBackToLive() throws Exception {
		// An episode file of known length (20 s at 128 kbps): the ICY streams have none, so no duration
		Files.createDirectories(data.resolve("audio"));
		// At 128 kbps a second is 128000 / 8 = 16000 bytes, so 16000 * 20 = 320000 bytes lasts 20
		// s, which the timer shows as 00:20.
		Files.write(data.resolve("audio/paul.mp3"), new byte[16000 * 20]);
		// Points Paul's episode in feed2.json at the local file so it has a length and can be
		// seeked.
		Path feed = data.resolve("feed2.json");
		Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8)
				.replace("stream/testimony-paul", "audio/paul.mp3").getBytes(StandardCharsets.UTF_8));
		app = startApp();
		openMenuCard(R.id.menu_jsonfeed2_card_view);
		RecyclerView list = list(shown(R.id.menu_wrapper_anchor, JsonFeedFragment.class));
		assertRows(list, R.id.podcast_category_title_textview, "Students", "Volunteers");
		click(list, 1);
		list = list(shown(R.id.menu_wrapper_anchor, PodcastListFragment.class));
		assertRows(list, R.id.podcast_title_textview, "Anna, volunteer", "Paul, volunteer");
		// The Podcast title and the visible back-to-live card are what the page shows in podcast
		// mode.
		click(list, 1); // no subcategory, audio: plays at once
		assertTrue(waitFor(() -> app.getCurrentPage() == MainActivity.audioPageIndex && PlayFragment.isPodcastMode()));
		PlayFragment play = (PlayFragment) app.getPageFragment(MainActivity.audioPageIndex);
		View page = play.getView();
		assertEquals("Podcast", ((TextView) app.findViewById(R.id.main_textview_title)).getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.play_podcast_back_to_live_cardview).getVisibility());
		// plays and shows the episode title; the position moves, the duration is shown
		assertTrue(playing());
		assertTrue(waitFor(() -> "Paul, volunteer".equals(text(page, R.id.play_title_text_view))));
		// The position label leaves 00:00 only after playback has actually advanced.
		assertTrue(waitFor(() -> !"00:00".equals(text(page, R.id.play_podcast_timer_pos))));
		assertEquals("00:20", text(page, R.id.play_podcast_timer_length));
		// seek back to the start, within what was downloaded
		SeekBar seek = page.findViewById(R.id.play_podcast_slider_seek_bar);
		// Setting the progress alone does not seek; the listener's onStopTrackingTouch call does,
		// just as when a finger lifts from the bar.
		seek.setProgress(0);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		// The position is read from BASS in bytes and converted to seconds; after seeking to 0 it
		// must be under 1 s.
		assertTrue(BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(),
				BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), BASS.BASS_POS_BYTE)) < 1);
		// previous after 2 s restarts the episode; next after the last wraps to the first, previous
		// right at the start of the first wraps to the last
		assertTrue(waitFor(() -> BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(),
				BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), BASS.BASS_POS_BYTE)) >= 2.5));
		page.findViewById(R.id.play_podcast_prev_button).performClick();
		idle();
		assertEquals("Paul, volunteer", RadioTelveniaApplication.currentPodcast.title);
		assertTrue(BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(),
				BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), BASS.BASS_POS_BYTE)) < 1);
		page.findViewById(R.id.play_podcast_next_button).performClick();
		assertTrue(waitFor(() -> "Anna, volunteer".equals(RadioTelveniaApplication.currentPodcast.title)));
		// Advances the main looper by 3 s so the next skip is not refused for coming too soon
		// after the last one.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // skips are 1.5 s apart at least
		play.getView().findViewById(R.id.play_podcast_prev_button).performClick();
		assertTrue(waitFor(() -> "Paul, volunteer".equals(RadioTelveniaApplication.currentPodcast.title)));
		// Moving from Anna (index 0) back past the start wraps to the last episode, Paul, which
		// puts the index back at 1.
		assertEquals(Integer.valueOf(1), PodcastDetailsFragment.podcastIndex);
		// the episode list button opens the list the episode was played from
		play.getView().findViewById(R.id.play_podcast_list_button).performClick();
		idle();
		assertEquals(MainActivity.podcastPageIndex, app.getCurrentPage());
		list = list(shown(R.id.podcast_wrapper_anchor, PodcastListFragment.class));
		assertRows(list, R.id.podcast_title_textview, "Anna, volunteer", "Paul, volunteer");
		// The list reached through the list button is the one Paul was played from: Anna, then
		// Paul.
		click(list, 0); // playing from a list sets the episode's place for previous and next
		assertTrue(waitFor(() -> "Anna, volunteer".equals(RadioTelveniaApplication.currentPodcast.title)));
		assertEquals(Integer.valueOf(0), PodcastDetailsFragment.podcastIndex);
		// back to live leaves podcast mode
		app.selectPage(MainActivity.audioPageIndex);
		// The play view is looked up again after the page switch rather than reusing page.
		play.getView().findViewById(R.id.play_podcast_back_to_live_cardview).performClick();
		assertTrue(waitFor(() -> !PlayFragment.isPodcastMode()));
		// Leaving podcast mode restores the live channel's name in the main title.
		assertEquals("Radio Don Bosco", ((TextView) app.findViewById(R.id.main_textview_title)).getText().toString());
	}

	/**
	 * Adds a category, Music videos, with a YouTube item so that all three kinds of video item can
	 * be clicked in one list.
	 */
	@Test
	public void videoCatalogueItemsPlayVideoOpenEpisodesOrOpenTheirLink() throws Exception {
		// Appends to the catalogue's podcasts array instead of replacing it, so the served video
		// items stay in the list.
		JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(data.resolve("video_podcasts.json")), StandardCharsets.UTF_8));
		catalogue.getJSONArray("podcasts").put(new JSONObject().put("category", "Music videos").put("title", "Zz on YouTube")
				.put("type", "video").put("media", "https://www.youtube.com/watch?v=abc"));
		Files.write(data.resolve("video_podcasts.json"), catalogue.toString().getBytes(StandardCharsets.UTF_8));
		app = startApp();
		openMenuCard(R.id.menu_video_podcast_card_view);
		RecyclerView list = list(shown(R.id.menu_wrapper_anchor, PodcastVideoCategoryFragment.class));
		// Category rows come out in alphabetical order: Celebrations, then Music videos.
		assertRows(list, R.id.podcast_category_title_textview, "Celebrations", "Music videos");
		click(list, 1);
		list = list(shown(R.id.menu_wrapper_anchor, PodcastListFragment.class));
		assertRows(list, R.id.podcast_title_textview, "Chant du Matin", "Morning Light", "Zz on YouTube");
		click(list, 0); // video file: PlayVideoActivity
		assertEquals(PlayVideoActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(list, 1); // only a video link: opened by the host
		// An item with only a link starts a view intent for that served URL, not an activity of
		// the app.
		assertEquals("http://127.0.0.1:8765/stream/clip-morning-light", nextStarted().getDataString());
		click(list, 2); // YouTube: through the host at once
		assertEquals("https://www.youtube.com/watch?v=abc", nextStarted().getDataString());
		// Back returns from the list to the category screen, where the first category holds an
		// item that has episodes.
		app.onBackPressed();
		list = list(shown(R.id.menu_wrapper_anchor, PodcastVideoCategoryFragment.class));
		click(list, 0);
		list = list(shown(R.id.menu_wrapper_anchor, PodcastListFragment.class));
		click(list, 1); // video on demand: its episodes
		list = list(shown(R.id.menu_wrapper_anchor, PodcastListFragment.class));
		// Clicking an item that has episodes opens another list made of those episodes, not
		// playback.
		assertRows(list, R.id.podcast_title_textview, "Procession", "Concert");
	}

	/**
	 * feed1.json has one category, Articles, so the card opens its list directly with the category
	 * as its title.
	 */
	@Test
	public void singleCategoryFeedOpensItsListAndAnArticleCoverOpensItsLink() {
		app = startApp();
		openMenuCard(R.id.menu_jsonfeed1_card_view);
		PodcastListFragment feed = shown(R.id.menu_wrapper_anchor, PodcastListFragment.class);
		assertEquals("Articles", text(feed.getView(), R.id.podcast_list_category_title_textview));
		RecyclerView list = list(feed);
		assertRows(list, R.id.podcast_title_textview, "A new workshop for the carpentry school", "Radio Don Bosco turns 25");
		click(list, 1);
		View details = shown(R.id.menu_wrapper_anchor, PodcastDetailsFragment.class).getView();
		assertEquals("Radio Don Bosco turns 25", text(details, R.id.podcast_details_title_textview));
		details.findViewById(R.id.podcast_details_cover_imageview).performClick();
		// An article's cover opens its link through an intent and sets no current podcast.
		assertEquals("http://127.0.0.1:8765/about.html", nextStarted().getDataString());
		assertEquals(null, RadioTelveniaApplication.currentPodcast);
	}

	/** A list shows the episodes it is updated to; a refreshed category row hides the description its category lost. */
	@Test
	public void listsShowWhatTheyAreUpdatedTo() throws Exception {
		// %<s reuses the previous argument, so one format call gives both categories the same
		// description.
		String feed = "{\"podcasts\":[{\"category\":\"A\",\"title\":\"a\",\"description\":\"%s\"},{\"category\":\"B\",\"title\":\"b\",\"description\":\"%<s\"}]}";
		Files.write(data.resolve("feed2.json"), String.format(feed, "About").getBytes(StandardCharsets.UTF_8));
		app = startApp();
		openMenuCard(R.id.menu_jsonfeed1_card_view);
		RecyclerView list = list(shown(R.id.menu_wrapper_anchor, PodcastListFragment.class));
		assertRows(list, R.id.podcast_title_textview, "A new workshop for the carpentry school", "Radio Don Bosco turns 25");
		// Rebuilds the Articles list from the served file with Podcast's own parser, then pushes
		// only its second item through the adapter.
		ArrayList<Podcast> articles = Podcast.parseCategories(new JSONObject(new String(Files.readAllBytes(data.resolve("feed1.json")), StandardCharsets.UTF_8))).get("Articles");
		((PodcastEpisodeAdapter) list.getAdapter()).updateEpisodes(new ArrayList<>(articles.subList(1, 2)));
		assertRows(list, R.id.podcast_title_textview, "Radio Don Bosco turns 25");
		// After the update, row 0 is the former second article, so clicking it must open that
		// article's details.
		click(list, 0);
		assertEquals("Radio Don Bosco turns 25", text(shown(R.id.menu_wrapper_anchor, PodcastDetailsFragment.class).getView(), R.id.podcast_details_title_textview));
		// Two backs go from details to the list, then from the list to the menu.
		app.onBackPressed();
		app.onBackPressed();
		openMenuCard(R.id.menu_jsonfeed2_card_view);
		JsonFeedFragment categories = shown(R.id.menu_wrapper_anchor, JsonFeedFragment.class);
		RecyclerView cards = list(categories);
		assertRows(cards, R.id.podcast_category_description_textview, "About", "About");
		// Empty descriptions are written after the screen showed "About", so the refresh must hide
		// the description views it had shown before.
		Files.write(data.resolve("feed2.json"), String.format(feed, "").getBytes(StandardCharsets.UTF_8));
		refresh(categories);
		// Both rows are checked, because each row that lost its description must hide the view,
		// not just show empty text.
		assertTrue(waitFor(() -> rows(cards, R.id.podcast_category_title_textview).size() == 2
				&& cards.getChildAt(0).findViewById(R.id.podcast_category_description_textview).getVisibility() == View.GONE
				&& cards.getChildAt(1).findViewById(R.id.podcast_category_description_textview).getVisibility() == View.GONE));
	}

	/** The catalogue loads in the hidden podcast tab at start. */
	@Test
	public void singleCategoryCatalogueOpensItsListInThePodcastTabAndTheMenuKeepsItsCards() throws Exception {
		// With a single category, Faith, the podcast tab shows the subcategory's episode list at
		// start instead of a category screen.
		writeCatalogue("podcasts.json", "Faith");
		app = startApp();
		PodcastListFragment episodes = shown(R.id.podcast_wrapper_anchor, PodcastListFragment.class);
		app.selectPage(MainActivity.podcastPageIndex);
		// The one item writeCatalogue produced has the title t.
		assertRows(list(episodes), R.id.podcast_title_textview, "t");
		app.selectPage(MainActivity.menuPageIndex);
		// Opening the podcast tab's list must leave the menu page on its card menu.
		shown(R.id.menu_wrapper_anchor, DefaultMenuFragment.class);
	}

	/** Swipe refresh fetches anew; reopening within 5 minutes reuses the catalogue, after them fetches. */
	@Test
	public void catalogueCacheWindowAndSwipeRefresh() throws Exception {
		app = startApp();
		app.selectPage(MainActivity.podcastPageIndex);
		// The first fetch of podcasts.json happens here and starts the 5-minute window.
		PodcastCategoryFragment3 tab = shown(R.id.podcast_wrapper_anchor, PodcastCategoryFragment3.class);
		assertRows(list(tab), R.id.podcast_category_title_textview, "Faith", "Youth");
		// The file changes on the server, but reopening within the window must still show the two
		// cached categories.
		writeCatalogue("podcasts.json", "Faith", "Youth", "Choirs");
		openMenuCard(R.id.menu_podcast_card_view);
		PodcastCategoryFragment3 again = shown(R.id.menu_wrapper_anchor, PodcastCategoryFragment3.class);
		assertRows(list(again), R.id.podcast_category_title_textview, "Faith", "Youth");
		// The swipe listener's refresh fetches anyway, so Choirs shows, sorted first, and the
		// spinner stops afterwards.
		refresh(again);
		assertRows(list(again), R.id.podcast_category_title_textview, "Choirs", "Faith", "Youth");
		assertFalse(swipe(again).isRefreshing());
		// The catalogue goes back to two categories, but the refreshed three stay cached until the
		// window runs out.
		writeCatalogue("podcasts.json", "Faith", "Youth");
		app.onBackPressed();
		openMenuCard(R.id.menu_podcast_card_view);
		PodcastCategoryFragment3 third = shown(R.id.menu_wrapper_anchor, PodcastCategoryFragment3.class);
		assertRows(list(third), R.id.podcast_category_title_textview, "Choirs", "Faith", "Youth");
		// Advancing Robolectric's clock by 5 min 1 s passes the window, so the next opening
		// fetches the two-category file.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusSeconds(1));
		app.onBackPressed();
		openMenuCard(R.id.menu_podcast_card_view);
		PodcastCategoryFragment3 fourth = shown(R.id.menu_wrapper_anchor, PodcastCategoryFragment3.class);
		assertRows(list(fourth), R.id.podcast_category_title_textview, "Faith", "Youth");
	}

	/** A failing request stops the spinner and a refresh then loads; an empty catalogue shows no rows. */
	@Test
	public void failingOrEmptyCatalogueLeavesTheScreenUsable() throws Exception {
		// Without feed2.json the request fails, and podcasts.json with an empty array gives a
		// catalogue with no categories.
		Files.delete(data.resolve("feed2.json"));
		Files.write(data.resolve("podcasts.json"), "{\"podcasts\": []}".getBytes(StandardCharsets.UTF_8));
		app = startApp();
		openMenuCard(R.id.menu_jsonfeed2_card_view);
		JsonFeedFragment feed = shown(R.id.menu_wrapper_anchor, JsonFeedFragment.class);
		// The failed request must stop the spinner and leave no rows.
		assertTrue(waitFor(() -> !swipe(feed).isRefreshing()));
		assertEquals(0, rows(list(feed), R.id.podcast_category_title_textview).size());
		// Once the file is back, a refresh on the same screen loads it, without reopening the
		// screen.
		Files.copy(Paths.get("backend/data/feed2.json"), data.resolve("feed2.json"));
		refresh(feed);
		assertRows(list(feed), R.id.podcast_category_title_textview, "Students", "Volunteers");
		app.selectPage(MainActivity.podcastPageIndex);
		PodcastCategoryFragment3 tab = shown(R.id.podcast_wrapper_anchor, PodcastCategoryFragment3.class);
		assertTrue(waitFor(() -> !swipe(tab).isRefreshing()));
		// The empty catalogue also stops the spinner and shows no rows.
		assertEquals(0, rows(list(tab), R.id.podcast_category_title_textview).size());
	}

	/** A screen for another channel fetches its own catalogue, and the podcast channel's screen its own after it. */
	@Test
	public void categoryScreenOfAnotherChannelShowsItsOwnCatalogue() {
		app = startApp();
		app.selectPage(MainActivity.podcastPageIndex);
		assertRows(list(shown(R.id.podcast_wrapper_anchor, PodcastCategoryFragment3.class)), R.id.podcast_category_title_textview, "Faith", "Youth");
		// A channel built in the test points at video_podcasts.json, so its category screen must
		// show the video categories.
		RadioChannel videos = new RadioChannel();
		videos.title = "Videos";
		videos.url = "http://127.0.0.1:8765/video_podcasts.json";
		app.showFragment(PodcastCategoryFragment3.newInstanceWithCategory(videos));
		idle();
		assertRows(list(shown(R.id.menu_wrapper_anchor, PodcastCategoryFragment3.class)), R.id.podcast_category_title_textview, "Celebrations", "Music videos");
		app.onBackPressed();
		// The podcast card afterwards must show podcasts.json's categories again, not the other
		// channel's.
		openMenuCard(R.id.menu_podcast_card_view);
		assertRows(list(shown(R.id.menu_wrapper_anchor, PodcastCategoryFragment3.class)), R.id.podcast_category_title_textview, "Faith", "Youth");
	}

	/** A subcategory screen keeps its subcategories while a feed is opened in the menu. */
	@Test
	public void subcategoriesStayWhenAFeedOpensMeanwhile() {
		app = startApp();
		app.selectPage(MainActivity.podcastPageIndex);
		// Goes to the Sunday Homily list in the podcast tab, then opens another feed in the menu.
		click(list(shown(R.id.podcast_wrapper_anchor, PodcastCategoryFragment3.class)), 0);
		click(list(shown(R.id.podcast_wrapper_anchor, JsonFeedFragment.class)), 1);
		shown(R.id.podcast_wrapper_anchor, PodcastListFragment.class);
		openMenuCard(R.id.menu_jsonfeed2_card_view);
		assertRows(list(shown(R.id.menu_wrapper_anchor, JsonFeedFragment.class)), R.id.podcast_category_title_textview, "Students", "Volunteers");
		app.selectPage(MainActivity.podcastPageIndex);
		// Back from the tab's list must return to its subcategories, unchanged by the feed opened
		// in the menu.
		app.onBackPressed();
		assertRows(list(shown(R.id.podcast_wrapper_anchor, JsonFeedFragment.class)), R.id.podcast_category_title_textview, "Bible Stories", "Sunday Homily");
	}

	/** A single category, or subcategory, opens its list at once, also from the cache; back returns to the screen before. */
	@Test
	public void singleCategoryListsBackReturnToTheScreenBefore() throws Exception {
		// Single categories everywhere: each video item's subcategory S becomes a list opened at
		// once.
		writeCatalogue("video_podcasts.json", "Celebrations");
		writeCatalogue("podcasts.json", "Faith", "Youth");
		app = startApp();
		// The first pass fetches the catalogue and the second uses the cached one; both must open
		// the list and return to the menu on back.
		for (int i = 0; i < 2; i++) {
			openMenuCard(R.id.menu_video_podcast_card_view);
			shown(R.id.menu_wrapper_anchor, PodcastListFragment.class);
			app.onBackPressed();
			shown(R.id.menu_wrapper_anchor, DefaultMenuFragment.class);
		}
		app.selectPage(MainActivity.podcastPageIndex);
		// Faith has a single subcategory, so clicking it opens the list directly, and back must
		// return to the category screen.
		click(list(shown(R.id.podcast_wrapper_anchor, PodcastCategoryFragment3.class)), 0);
		shown(R.id.podcast_wrapper_anchor, PodcastListFragment.class);
		app.onBackPressed();
		shown(R.id.podcast_wrapper_anchor, PodcastCategoryFragment3.class);
	}

	// The rules the screens rest on

	@Test
	public void parseGroupsByCategoryAndSubcategoryWithDefaults() throws Exception {
		// Audio items a1 and a2 surround a video item v in the same subcategory, x has episodes
		// and no media or link, and the last item has no category.
		JSONObject json = new JSONObject("{\"podcasts\":["
				+ "{\"category\":\"B\",\"subcategory\":\"S\",\"title\":\"a1\",\"media\":\"m1\",\"link\":\"l1\",\"description\":\"d\"},"
				+ "{\"category\":\"B\",\"subcategory\":\"S\",\"title\":\"v\",\"type\":\"video\",\"media\":\"mv\"},"
				+ "{\"category\":\"B\",\"subcategory\":\"S\",\"title\":\"a2\",\"link\":\"l2\",\"imageUrl\":\"i\"},"
				+ "{\"category\":\"A\",\"title\":\"x\",\"episodes\":[{\"title\":\"e1\"},{\"title\":\"e2\"}]},"
				+ "{\"title\":\"no category\",\"showName\":\"Show\"}]}");
		TreeMap<String, ArrayList<Podcast>> categories = Podcast.parseCategories(json);
		// TreeMap keys come out sorted; an item without a category is filed under Podcast.
		assertEquals(Arrays.asList("A", "B", "Podcast"), new ArrayList<>(categories.keySet()));
		Podcast a1 = categories.get("B").get(0), a2 = categories.get("B").get(2);
		assertEquals("m1", a1.url); // media wins over link
		assertEquals("m1", a1.streamUrl);
		assertEquals("l2", a2.url);
		assertEquals("S", a1.showName);
		assertEquals("d", a1.longDescription);
		assertEquals("i", a2.image);
		// An item with neither media nor link has an empty url, not null.
		assertEquals("", categories.get("A").get(0).url);
		assertEquals(2, categories.get("A").get(0).getEpisodes().size());
		assertEquals("Show", categories.get("Podcast").get(0).showName);
		TreeMap<String, TreeMap<String, ArrayList<Podcast>>> tree = Podcast.parseCategoryTree(json);
		assertEquals(Arrays.asList("S"), new ArrayList<>(tree.get("B").keySet()));
		// An item without a subcategory is filed under a subcategory named after its category.
		assertEquals(Arrays.asList("A"), new ArrayList<>(tree.get("A").keySet())); // no subcategory: the category
		// audio items count their place among the audio items of the subcategory; video has none
		assertEquals("podcast_id~B~S~0", tree.get("B").get("S").get(0).mediaId);
		assertEquals("", tree.get("B").get("S").get(1).mediaId);
		assertEquals("podcast_id~B~S~1", tree.get("B").get("S").get(2).mediaId);
	}

	// helpers

	private void openMenuCard(int cardId) {
		// Switches to the menu page and waits for the card to exist and be visible before
		// clicking, since the menu may not be laid out yet.
		app.selectPage(MainActivity.menuPageIndex);
		assertTrue(waitFor(() -> app.findViewById(cardId) != null && app.findViewById(cardId).getVisibility() == View.VISIBLE));
		app.findViewById(cardId).performClick();
		idle();
	}

	private Fragment anchored(int anchorId) {
		// The podcast anchor lives in the podcast page's wrapper; any other anchor id is looked up
		// in the menu page's wrapper.
		int page = anchorId == R.id.podcast_wrapper_anchor ? MainActivity.podcastPageIndex : MainActivity.menuPageIndex;
		Fragment wrapper = app.getPageFragment(page);
		// Asking a fragment that is not added for its child fragment manager throws, so null is
		// returned instead and the caller keeps waiting.
		return wrapper.isAdded() ? wrapper.getChildFragmentManager().findFragmentById(anchorId) : null;
	}

	/**
	 * Waits until a fragment of the given type is under the anchor and has its view, and names the
	 * fragment actually found when the wait fails.
	 */
	private <T extends Fragment> T shown(int anchorId, Class<T> type) {
		assertTrue("expected " + type.getSimpleName() + ", found " + anchored(anchorId),
				waitFor(() -> type.isInstance(anchored(anchorId)) && anchored(anchorId).getView() != null));
		return type.cast(anchored(anchorId));
	}

	/**
	 * Returns the first RecyclerView in the fragment's view, searched depth first, which makes it
	 * the outermost one.
	 */
	private static RecyclerView list(Fragment fragment) {
		return find(fragment.getView(), RecyclerView.class);
	}

	private static SwipeRefreshLayout swipe(Fragment fragment) {
		return find(fragment.getView(), SwipeRefreshLayout.class);
	}

	/**
	 * Depth-first search returning the first view of the type, checking the view itself before its
	 * children; null when none matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		// The instanceof check in the condition ends the loop at once for a view that has no
		// children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The text of each row, once the adapter is attached (it is, 50 ms after the view). */
	private static List<String> rows(RecyclerView list, int textId) {
		// Lays the list out first so every adapter position has a bound view holder; otherwise
		// rows beyond the first screen would come back null.
		layout(list);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			texts.add(text(list.findViewHolderForAdapterPosition(i).itemView, textId));
		}
		return texts;
	}

	/** Waits for the rows to show the texts (a response may still be on its way), then compares. */
	private static void assertRows(RecyclerView list, int textId, String... texts) {
		// The wait's result is ignored so that, on timeout, assertEquals reports the rows that
		// were actually shown.
		waitFor(() -> rows(list, textId).equals(Arrays.asList(texts)));
		assertEquals(Arrays.asList(texts), rows(list, textId));
	}

	/**
	 * A 1080 by 20000 pixel layout is tall enough that all rows of these short lists are bound at
	 * once.
	 */
	private static void layout(RecyclerView list) {
		// Waits for the adapter, which arrives after the view.
		waitFor(() -> list.getAdapter() != null);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 20000);
	}

	/**
	 * Lays out before looking up the holder, then idles so the click's fragment change or intent
	 * takes effect.
	 */
	private static void click(RecyclerView list, int position) {
		layout(list);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		idle();
	}

	/**
	 * Returns null when the view has no TextView with that id, so comparisons report a mismatch
	 * instead of throwing.
	 */
	private static String text(View view, int id) {
		TextView text = view.findViewById(id);
		return text == null ? null : text.getText().toString();
	}

	/**
	 * Calls the SwipeRefreshLayout's own listener through its private mListener field, the same
	 * callback a swipe gives, without animating the spinner.
	 */
	private static void refresh(Fragment fragment) throws Exception {
		java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe(fragment))).onRefresh();
	}

	/** Waits for the stream to play, starting PlayService when MyBass asks Android for it (as a device does). */
	private static boolean playing() {
		// Each poll takes the next started service; only a PlayService intent is acted on, other
		// started services are consumed and dropped.
		return waitFor(() -> {
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null && started.getComponent().getClassName().equals(MyBass.PlayService.class.getName())) {
				// Creates the service and delivers the intent with flags 0 and start id 1, as
				// Android would after startService.
				Robolectric.buildService(MyBass.PlayService.class, started).create().startCommand(0, 1);
			}
			return BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
		});
	}

	/**
	 * Peeking while waiting leaves the intent in place; getNextStartedActivity then takes it, so
	 * each call returns a different started activity.
	 */
	private Intent nextStarted() {
		assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Writes a catalogue with one item per given category, all in subcategory S, titled t, and
	 * playing the served stream/x.
	 */
	private void writeCatalogue(String name, String... categories) throws Exception {
		StringBuilder json = new StringBuilder("{\"podcasts\":[");
		for (String category : categories) {
			// The opening text {"podcasts":[ is 13 characters, so a length over 13 means an item
			// is already there and a comma is needed.
			json.append(json.length() > 13 ? "," : "").append("{\"category\":\"").append(category)
					.append("\",\"subcategory\":\"S\",\"title\":\"t\",\"media\":\"http://127.0.0.1:8765/stream/x\"}");
		}
		Files.write(data.resolve(name), json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
	}
}
