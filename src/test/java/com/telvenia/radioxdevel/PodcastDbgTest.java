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
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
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

import app.fragments.JsonFeedFragment;
import app.fragments.PlayFragment;
import app.fragments.PodcastCategoryFragment3;
import app.fragments.PodcastDetailsFragment;
import app.fragments.PodcastListFragment;
import app.fragments.PodcastVideoCategoryFragment;
import app.models.Podcast;
import backend.BackendServer;
import com.telvenia.radioxdevel.utils.MyBass;

/** Podcast catalogues, episode lists, details and the play page's podcast mode (issue 6). */
public class PodcastDbgTest extends AppTest {

	private static Path data;
	private MainActivity app;

	/** Serves a copy of backend/data, so a test may break or empty a catalogue. */
	@BeforeClass
	public static void serveCopy() throws Exception {
		BackendServer.stop();
		data = Files.createTempDirectory("podcast-data");
		try (java.util.stream.Stream<Path> files = Files.walk(Paths.get("backend/data"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(Paths.get("backend/data").relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		BackendServer.start(8765, data.toString());
	}

	@Before
	public void restoreCatalogues() throws Exception {
		for (String name : new String[]{"podcasts.json", "video_podcasts.json", "feed1.json", "feed2.json"}) {
			Files.copy(Paths.get("backend/data", name), data.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}
		ShadowSystemClock.advanceBy(Duration.ofMinutes(6)); // past every cache window of an earlier test
	}

	// The jobs, through MainActivity

	@Test
	public void feedEpisodePlaysInPodcastModeWithPositionSeekSkipWrapListAndBackToLive() throws Exception {
		// An episode file of known length (20 s at 128 kbps): the ICY streams have none, so no duration
		Files.createDirectories(data.resolve("audio"));
		Files.write(data.resolve("audio/anna.mp3"), new byte[16000 * 20]);
		Path feed = data.resolve("feed2.json");
		Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8)
				.replace("stream/testimony-anna", "audio/anna.mp3").getBytes(StandardCharsets.UTF_8));
		app = startApp();
		openMenuCard(R.id.menu_jsonfeed2_card_view);
		RecyclerView list = list(shown(R.id.menu_wrapper_anchor, JsonFeedFragment.class));
		assertEquals(Arrays.asList("Students", "Volunteers"), rows(list, R.id.podcast_category_title_textview));
		click(list, 1);
		list = list(shown(R.id.podcast_wrapper_anchor, PodcastListFragment.class));
		assertEquals(Arrays.asList("Anna, volunteer", "Paul, volunteer"), rows(list, R.id.podcast_title_textview));
		click(list, 0); // no subcategory, audio: plays at once
		assertTrue(waitFor(() -> app.getCurrentPage() == MainActivity.audioPageIndex && PlayFragment.isPodcastMode()));
		PlayFragment play = (PlayFragment) app.getPageFragment(MainActivity.audioPageIndex);
		View page = play.getView();
		assertEquals("Podcast", ((TextView) app.findViewById(R.id.main_textview_title)).getText().toString());
		assertTrue(waitFor(() -> "Anna, volunteer".equals(text(page, R.id.play_title_text_view))));
		assertEquals(View.VISIBLE, page.findViewById(R.id.play_podcast_back_to_live_cardview).getVisibility());
		// plays, the position moves, the duration is shown
		assertTrue(waitFor(() -> BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == 1));
		for (int i = 0; i < 6; i++) { waitFor(() -> false); SeekBar sb = page.findViewById(R.id.play_podcast_slider_seek_bar);
			System.out.println("pos " + BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), 0) + " len " + BASS.BASS_ChannelGetLength(MyBass.getStreamHandle(), 0) + " max " + sb.getMax() + " prog " + sb.getProgress() + " t " + text(page, R.id.play_podcast_timer_pos) + "/" + text(page, R.id.play_podcast_timer_length) + " handle " + MyBass.getStreamHandle() + " page " + page + " cur " + app.getPageFragment(0).getView()); }
		assertTrue(waitFor(() -> !"00:00".equals(text(page, R.id.play_podcast_timer_pos))));
		assertEquals("00:20", text(page, R.id.play_podcast_timer_length));
		// seek back to the start, within what was downloaded
		SeekBar seek = page.findViewById(R.id.play_podcast_slider_seek_bar);
		seek.setProgress(0);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertTrue(BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(),
				BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), 0)) < 1);
		// previous after 2 s restarts the episode; right at the start it goes back, wrapping to the last
		assertTrue(waitFor(() -> BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(),
				BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), 0)) >= 2.5));
		page.findViewById(R.id.play_podcast_prev_button).performClick();
		idle();
		assertEquals("Anna, volunteer", RadioTelveniaApplication.currentPodcast.title);
		assertTrue(BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(),
				BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), 0)) < 1);
		page.findViewById(R.id.play_podcast_prev_button).performClick();
		assertTrue(waitFor(() -> "Paul, volunteer".equals(RadioTelveniaApplication.currentPodcast.title)));
		View next = play.getView().findViewById(R.id.play_podcast_next_button);
		next.performClick();
		assertTrue(waitFor(() -> "Anna, volunteer".equals(RadioTelveniaApplication.currentPodcast.title)));
		assertEquals(Integer.valueOf(0), PodcastDetailsFragment.podcastIndex);
		// the episode list button opens the list the episode was played from
		play.getView().findViewById(R.id.play_podcast_list_button).performClick();
		idle();
		assertEquals(MainActivity.podcastPageIndex, app.getCurrentPage());
		list = list(shown(R.id.podcast_wrapper_anchor, PodcastListFragment.class));
		assertEquals(Arrays.asList("Anna, volunteer", "Paul, volunteer"), rows(list, R.id.podcast_title_textview));
		// back to live leaves podcast mode
		app.selectPage(MainActivity.audioPageIndex);
		play.getView().findViewById(R.id.play_podcast_back_to_live_cardview).performClick();
		assertTrue(waitFor(() -> !PlayFragment.isPodcastMode()));
		assertEquals("Radio Don Bosco", ((TextView) app.findViewById(R.id.main_textview_title)).getText().toString());
	}

	@Test
	public void videoCatalogueItemsPlayVideoOpenEpisodesOrOpenTheirLink() throws Exception {
		JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(data.resolve("video_podcasts.json")), StandardCharsets.UTF_8));
		catalogue.getJSONArray("podcasts").put(new JSONObject().put("category", "Music videos").put("title", "Zz on YouTube")
				.put("type", "video").put("media", "https://www.youtube.com/watch?v=abc"));
		Files.write(data.resolve("video_podcasts.json"), catalogue.toString().getBytes(StandardCharsets.UTF_8));
		app = startApp();
		openMenuCard(R.id.menu_video_podcast_card_view);
		RecyclerView list = list(shown(R.id.menu_wrapper_anchor, PodcastVideoCategoryFragment.class));
		assertEquals(Arrays.asList("Celebrations", "Music videos"), rows(list, R.id.podcast_category_title_textview));
		click(list, 1);
		list = list(shown(R.id.podcast_wrapper_anchor, PodcastListFragment.class));
		assertEquals(Arrays.asList("Chant du Matin", "Morning Light", "Zz on YouTube"), rows(list, R.id.podcast_title_textview));
		click(list, 0); // video file: PlayVideoActivity
		assertEquals(PlayVideoActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(list, 1); // only a video link: opened by the host
		assertEquals("http://127.0.0.1:8765/stream/clip-morning-light", nextStarted().getDataString());
		click(list, 2); // YouTube: through the host at once
		assertEquals("https://www.youtube.com/watch?v=abc", nextStarted().getDataString());
		app.onBackPressed();
		list = list(shown(R.id.menu_wrapper_anchor, PodcastVideoCategoryFragment.class));
		click(list, 0);
		list = list(shown(R.id.podcast_wrapper_anchor, PodcastListFragment.class));
		click(list, 1); // video on demand: its episodes
		list = list(shown(R.id.menu_wrapper_anchor, PodcastListFragment.class));
		assertEquals(Arrays.asList("Procession", "Concert"), rows(list, R.id.podcast_title_textview));
	}

	// helpers

	private void openMenuCard(int cardId) {
		app.selectPage(MainActivity.menuPageIndex);
		System.out.println("menu frags " + app.getPageFragment(MainActivity.menuPageIndex).getChildFragmentManager().getFragments() + " card " + app.findViewById(cardId));
		assertTrue(waitFor(() -> app.findViewById(cardId) != null && app.findViewById(cardId).getVisibility() == View.VISIBLE));
		app.findViewById(cardId).performClick();
		idle();
	}

	private Fragment anchored(int anchorId) {
		int page = anchorId == R.id.podcast_wrapper_anchor ? MainActivity.podcastPageIndex : MainActivity.menuPageIndex;
		Fragment wrapper = app.getPageFragment(page);
		return wrapper.isAdded() ? wrapper.getChildFragmentManager().findFragmentById(anchorId) : null;
	}

	private <T extends Fragment> T shown(int anchorId, Class<T> type) {
		assertTrue("expected " + type.getSimpleName() + ", found " + anchored(anchorId) + " in "
						+ app.getPageFragment(MainActivity.menuPageIndex).getChildFragmentManager().getFragments(),
				waitFor(() -> type.isInstance(anchored(anchorId)) && anchored(anchorId).getView() != null));
		return type.cast(anchored(anchorId));
	}

	private static RecyclerView list(Fragment fragment) {
		return find(fragment.getView(), RecyclerView.class);
	}

	private static SwipeRefreshLayout swipe(Fragment fragment) {
		return find(fragment.getView(), SwipeRefreshLayout.class);
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The text of each row, once the adapter is attached (it is, 50 ms after the view). */
	private static List<String> rows(RecyclerView list, int textId) {
		layout(list);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			texts.add(text(list.findViewHolderForAdapterPosition(i).itemView, textId));
		}
		return texts;
	}

	private static void layout(RecyclerView list) {
		waitFor(() -> list.getAdapter() != null);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 20000);
	}

	private static void click(RecyclerView list, int position) {
		layout(list);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		idle();
	}

	private static String text(View view, int id) {
		TextView text = view.findViewById(id);
		return text == null ? null : text.getText().toString();
	}

	private static void refresh(Fragment fragment) throws Exception {
		java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe(fragment))).onRefresh();
	}

	private Intent nextStarted() {
		assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		return shadowOf(app).getNextStartedActivity();
	}

	private void writeCatalogue(String name, String... categories) throws Exception {
		StringBuilder json = new StringBuilder("{\"podcasts\":[");
		for (String category : categories) {
			json.append(json.length() > 13 ? "," : "").append("{\"category\":\"").append(category)
					.append("\",\"subcategory\":\"S\",\"title\":\"t\",\"media\":\"http://127.0.0.1:8765/stream/x\"}");
		}
		Files.write(data.resolve(name), json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
	}
}
