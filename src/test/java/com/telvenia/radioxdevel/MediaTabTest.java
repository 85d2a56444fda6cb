/*
 * Tests the media tab. By default the dashboard shows a WhatsApp button, one button per social
 * link and a selfie button; other layouts show MediaFragment's list of links instead. For a
 * variant, startWith copies the sample data to a temporary folder, edits the settings and the
 * "Social" section of config.json, restarts the backend on the same port from the copy, reloads
 * the configuration and launches the app. The @After hook then switches the backend back to the
 * sample data. Buttons are found through the flexbox's children, and links are read from the VIEW
 * intents the clicks start.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvenia.donboscomadagascar.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import app.fragments.DashboardKissFragment;
import app.fragments.MediaFragment;
import app.fragments.SelfieFragment;
import backend.BackendServer;

/**
 * The media tab. The sample configuration has media layout 4 (the dashboard) and all five social
 * links; other layouts and links are served from a copy of backend/data with config.json changed.
 */
public class MediaTabTest extends AppTest {

	/**
	 * The prefix of the social links served in the sample configuration.
	 */
	private static final String LINK = "http://127.0.0.1:8765/social/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set once a test has served edited data, so that only those tests restart the backend on the
	 * sample data afterwards.
	 */
	private boolean variant;

	/**
	 * Lets an edit lambda throw the checked exceptions of JSONObject.put.
	 */
	interface Edit {
		void apply(JSONObject settings, JSONObject social) throws Exception;
	}

	/** Serves the sample data with the settings and the "Social" section edited, reloads the configuration, starts the app. */
	private MainActivity startWith(Edit edit) throws Exception {
		// Any load still running must finish before the backend is switched and the configuration
		// loaded again.
		waitFor(() -> RadioTelveniaApplication.initStatus != RadioTelveniaApplication.InitStatus.LOADING);
		Path data = Paths.get("backend/data"), dir = tmp.getRoot().toPath();
		try (Stream<Path> files = Files.walk(data)) {
			// Files.walk visits a directory before its contents, so each directory is copied
			// (created empty) before the files inside it. The root itself is skipped because the
			// temporary folder already exists.
			for (Path f : (Iterable<Path>) files::iterator) {
				if (!f.equals(data)) Files.copy(f, dir.resolve(data.relativize(f).toString()));
			}
		}
		JSONObject config = new JSONObject(new String(Files.readAllBytes(data.resolve("config.json")), StandardCharsets.UTF_8));
		JSONArray sections = config.getJSONArray("sections");
		// The edit runs once for every section of type "Social", with the top-level settings
		// object passed alongside.
		for (int i = 0; i < sections.length(); i++) {
			if (sections.getJSONObject(i).getString("type").equals("Social")) edit.apply(config.getJSONObject("settings"), sections.getJSONObject(i));
		}
		Files.write(dir.resolve("config.json"), config.toString().getBytes(StandardCharsets.UTF_8));
		BackendServer.stop();
		BackendServer.start(8765, dir.toString());
		variant = true;
		// The configuration is reloaded before startApp, which waits for this load to finish.
		RadioTelveniaApplication.getInstance().loadConfiguration();
		return startApp();
	}

	@After
	public void restoreBackend() throws Exception {
		if (!variant) return;
		BackendServer.stop();
		BackendServer.start(8765, "backend/data");
	}

	/** Clicks the media tab of the tab bar and returns the screen in the media tab's anchor. */
	private static Fragment openMediaTab(MainActivity activity) {
		ViewGroup tabs = activity.findViewById(R.id.tab_bar);
		// Every tab whose text equals the media tab's string is clicked; the assertion then checks
		// that the media page is current.
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView tab = (TextView) tabs.getChildAt(i);
			if (tab.getText().toString().equals(activity.getString(R.string.tab_media))) tab.performClick();
		}
		idle();
		assertEquals(MainActivity.mediaPageIndex, activity.getCurrentPage());
		return anchored(activity);
	}

	private static Fragment anchored(MainActivity activity) {
		// The media page shows its current screen in the anchor of its child fragment manager; the
		// selfie screen replaces the dashboard there.
		return activity.getPageFragment(MainActivity.mediaPageIndex).getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor);
	}

	/** The dashboard's buttons in order: the clickable frame of each added view. */
	private static List<View> buttons(Fragment dashboard) {
		ViewGroup flexbox = dashboard.getView().findViewById(R.id.dashboard_kisskiss_flexbox_layout);
		List<View> buttons = new ArrayList<>();
		// Each flexbox child is one added view, and the clickable frame inside it carries the
		// button id.
		for (int i = 0; i < flexbox.getChildCount(); i++) buttons.add(flexbox.getChildAt(i).findViewById(R.id.dashboard_kisskiss_button_layout));
		return buttons;
	}

	private static String label(View button) {
		return ((TextView) button.findViewById(R.id.button_textview)).getText().toString();
	}

	private static String clickAndGetLink(MainActivity activity, View button) {
		button.performClick();
		// Each click must start an ACTION_VIEW activity; its data string is the link.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/** Layout 4: WhatsApp first, the links in the helper's order, selfie last; no link, no button; an unknown type hidden, taking no room. */
	@Test
	public void dashboardShowsWhatsappSocialButtonsAndSelfie() throws Exception {
		MainActivity activity = startWith((settings, social) -> {
			// An empty twitter link gives no button. A facebookId switches the Facebook button to
			// the app's page link. The extra button has an unknown type, so it stays in the
			// flexbox but is hidden.
			social.put("twitter", "");
			social.put("facebookId", "rdb.page");
			social.put("buttons", new JSONArray().put(new JSONObject().put("type", "snapchat").put("value", LINK + "snapchat").put("label", "Snap")));
		});
		Fragment dashboard = openMediaTab(activity);
		assertTrue(dashboard instanceof DashboardKissFragment);
		List<String> shown = new ArrayList<>();
		View unknown = null;
		for (View button : buttons(dashboard)) {
			// Only shown buttons are collected; the hidden one is kept aside so its label and room
			// can be checked.
			if (button.isShown()) shown.add(label(button));
			else unknown = button;
		}
		assertEquals(Arrays.asList("WHATSAPP THE STUDIO", "FACEBOOK", "INSTAGRAM", "YOUTUBE", "TIKTOK", "TAKE A PHOTO"), shown);
		// The label appears upper-cased, so "Snap" shows as "SNAP".
		assertEquals("SNAP", label(unknown));
		// The hidden button's view takes no room: its width is 0.
		assertEquals(0, ((View) unknown.getParent()).getWidth());
		// With a page id the Facebook app's page link opens.
		assertEquals("fb://page/rdb.page", clickAndGetLink(activity, buttons(dashboard).get(1)));
	}

	/** Each social button opens its link as a VIEW intent; selfie opens SelfieFragment, which shows the camera's photo, and back returns to the dashboard. */
	@Test
	public void socialButtonsOpenLinksAndSelfieTakesPhoto() {
		MainActivity activity = startApp();
		List<View> buttons = buttons(openMediaTab(activity));
		List<String> links = new ArrayList<>();
		// Every button except the last opens a link; the last one is the selfie button.
		for (View button : buttons.subList(0, buttons.size() - 1)) links.add(clickAndGetLink(activity, button));
		assertEquals(Arrays.asList("https://wa.me/261340000000", LINK + "facebook", LINK + "instagram", LINK + "youtube",
				LINK + "twitter", LINK + "tiktok"), links);

		buttons.get(buttons.size() - 1).performClick();
		idle();
		Fragment selfie = anchored(activity);
		assertTrue(selfie instanceof SelfieFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.back_imagebutton).getVisibility());
		selfie.getView().findViewById(R.id.selfie_take_photo_button).performClick();
		// The selfie button starts the camera for a result, and the test answers with a small
		// bitmap in the "data" extra.
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		idle();
		ImageView photoView = selfie.getView().findViewById(R.id.selfie_photo_imageview);
		// assertSame checks that the screen shows the very bitmap the camera returned.
		assertSame(photo, ((BitmapDrawable) photoView.getDrawable()).getBitmap());
		activity.findViewById(R.id.back_imagebutton).performClick();
		idle();
		assertTrue(anchored(activity) instanceof DashboardKissFragment);
		// Back over the pushed selfie screen brings the dashboard back and hides the back button
		// again.
		assertEquals(View.GONE, activity.findViewById(R.id.back_imagebutton).getVisibility());
	}

	/** Any other layout: MediaFragment lists the social channel's links (those set) and a row opens its link. */
	@Test
	public void otherLayoutShowsMediaFragmentLinks() throws Exception {
		MainActivity activity = startWith((settings, social) -> {
			// Layout 1 replaces the dashboard with MediaFragment, and the blank twitter link drops
			// that row.
			settings.put("mediaLayout", 1);
			social.put("twitter", "");
		});
		Fragment media = openMediaTab(activity);
		assertTrue(media instanceof MediaFragment);
		ListView list = media.getView().findViewById(R.id.media_links_listview);
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i));
		// The rows are the names of the links that are set, in this order.
		assertEquals(Arrays.asList("Facebook", "Instagram", "YouTube", "TikTok"), rows);
		// Row 3 is the TikTok row, and clicking it opens its link.
		list.performItemClick(list.getChildAt(3), 3, 3);
		assertEquals(LINK + "tiktok", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
