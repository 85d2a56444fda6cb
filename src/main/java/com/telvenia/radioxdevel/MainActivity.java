/*
 * Hosts every page of the app in one activity once the application has finished loading its
 * configuration. onCreate sets up audio, the media session and the fixed buttons, then waits on
 * whenInitialized. onConfigurationLoaded copies the style colours into static fields and creates
 * one fragment and one tab button per enabled page. Page index, fragment tag and tab label share
 * one position, and selectPage swaps pages by hiding the old fragment and capping it at STARTED.
 * Static fields expose the instance, audio state and colours to other classes, and the interface
 * methods let fragments switch pages, push screens into the menu tab and drive the player.
 */
package com.telvenia.radioxdevel;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.telvenia.donboscomadagascar.R;

import java.util.HashSet;

import app.fragments.FavoritesFragment;
import app.fragments.MediaWrapperFragment;
import app.fragments.MenuWrapperFragment;
import app.fragments.PlayFragment;
import app.fragments.PodcastWrapperFragment;
import app.models.AppState;
import app.models.SongInfo;
import app.utils.EventBus;
import app.utils.SocialHelper;
import interfaces.RadioXdevelInterface;
import podcast.PodcastConfig;

/**
 * The launcher. Waits for the configuration, then builds the pages (audio player, video player
 * when the configuration is multi-channel, menu, media, podcasts, favourites) and switches them
 * with a plain tab bar. Holds the title bar, the play bar, the full-screen player container, the
 * volume, the audio manager and the media session.
 */
public class MainActivity extends AppCompatActivity implements RadioXdevelInterface {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Page indices double as positions in pages, pageTags and the tab labels; podcastPageIndex and
	 * podcastListPageIndex name the same page.
	 */
	public static final int audioPageIndex = 0, videoPageIndex = 1, menuPageIndex = 2, mediaPageIndex = 3,
			podcastPageIndex = 4, podcastListPageIndex = 4, favoritesPageIndex = 5;
	/**
	 * These aliases are all page indices, so any of them can be passed to selectPage or
	 * getPageFragment.
	 */
	public static final int menuTabPosition = menuPageIndex, podcastTabPosition = podcastPageIndex,
			TAB_MENU = menuPageIndex, TAB_CHANNELS = audioPageIndex, MENU_WRAPPER_ID = menuPageIndex;
	public static final String PLAY_FRAGMENT = "play", MENU_FRAGMENT = "menu", PODCAST_FRAGMENT = "podcast";
	public static final String playTabTag = PLAY_FRAGMENT, menuTabTag = MENU_FRAGMENT, podcastTabTag = PODCAST_FRAGMENT;
	/**
	 * Fragment tags in page order; findFragment("play") returns the audio page, while the video
	 * page is tagged "video".
	 */
	private static final String[] pageTags = {PLAY_FRAGMENT, "video", MENU_FRAGMENT, "media", PODCAST_FRAGMENT, "favorites"};

	public static final int FREQUENCY_COLUMNS = 1;
	public static int columnCount = 2;
	public static int bannerOffset = 0;
	/** Colours of the configuration's style, set once it has loaded. */
	public static int textColor, darkTextColor, titleTextColor, menuItemColor, buttonTextColor, buttonBackgroundColor,
			playBarColor, progressColor, focusColor, iconColor, dividerColor, accentColor;

	public static AudioManager audioManager;
	public static MediaSessionCompat mediaSession;
	/**
	 * Stream volume steps of STREAM_MUSIC; these defaults hold only until onCreate reads the real
	 * values.
	 */
	public static Integer maxVolume = 15, currentVolume = 7, previousVolume = 7;

	private static MainActivity instance;
	private static Activity currentActivity;
	private static boolean volumeReady, podcastsStale;

	/**
	 * One fragment per page index; an entry stays null when its page is disabled (video without
	 * multi-channel, podcasts without a podcast), and such a page gets no tab.
	 */
	private final Fragment[] pages = new Fragment[pageTags.length];
	private final HashSet<String> flags = new HashSet<>();
	private int currentPage = audioPageIndex;
	private boolean paused;
	private SocialHelper socialHelper;

	public static MainActivity getInstance() {
		return instance;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state keeps the fragment manager from restoring old
		// page fragments, so pages is always built fresh in onConfigurationLoaded.
		super.onCreate(null);
		instance = this;
		currentActivity = this;
		setContentView(R.layout.activity_main);
		socialHelper = new SocialHelper(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// previousVolume is the level to return to after unmuting; when the stream starts muted it
		// is half the maximum, e.g. 15 / 2 = 7.
		previousVolume = currentVolume > 0 ? currentVolume : maxVolume / 2;
		mediaSession = new MediaSessionCompat(this, TAG);
		findViewById(R.id.back_imagebutton).setOnClickListener(v -> onBackPressed());
		findViewById(R.id.playbar_info_layout).setOnClickListener(v -> selectPage(audioPageIndex));
		findViewById(R.id.playbar_volume_button).setOnClickListener(v -> ((PlayFragment) pages[audioPageIndex]).onClickMuteButton());
		// Pages and colours depend on the configuration, so all of that waits for this callback.
		RadioTelveniaApplication.getInstance().whenInitialized(this::onConfigurationLoaded);
	}

	private void onConfigurationLoaded() {
		// Any status other than DONE shows a dialog whose OK button starts a new load and waits
		// again, so this method can run several times until a load succeeds.
		if (RadioTelveniaApplication.initStatus != RadioTelveniaApplication.InitStatus.DONE) {
			new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(R.string.splash_dialog_check_connection_msg)
					.setPositiveButton(R.string.ok, (dialog, which) -> {
						RadioTelveniaApplication.getInstance().loadConfiguration();
						RadioTelveniaApplication.getInstance().whenInitialized(this::onConfigurationLoaded);
					}).show();
			return;
		}
		((TextView) findViewById(R.id.main_textview_title)).setText(RadioTelveniaApplication.getAppState().getAppName());
		// Marks the podcast catalogue stale once per successful load; podcastsNeedUpdate clears
		// the mark.
		podcastsStale = true;
		AppState.Style style = RadioTelveniaApplication.getAppState().getStyle();
		textColor = style.textColor;
		darkTextColor = style.darkTextColor;
		titleTextColor = style.titleTextColor;
		menuItemColor = style.menuItemColor;
		buttonTextColor = style.buttonTextColor;
		buttonBackgroundColor = style.buttonBackgroundColor;
		playBarColor = style.playBarColor;
		progressColor = style.progressColor;
		focusColor = style.focusColor;
		iconColor = style.iconColor;
		dividerColor = style.dividerColor;
		accentColor = style.accentColor;
		if (style.themeName.equals("white")) {
			// AppTheme is the dark theme; the pages below are built in the light one
			setTheme(R.style.AppTheme_White);
			getWindow().setBackgroundDrawableResource(R.color.background);
		}
		// PlayFragment serves both player pages and is told which page index it fills.
		pages[audioPageIndex] = PlayFragment.createForPage(audioPageIndex);
		if (isMultiChannel()) pages[videoPageIndex] = PlayFragment.createForPage(videoPageIndex);
		pages[menuPageIndex] = MenuWrapperFragment.newInstance();
		pages[mediaPageIndex] = MediaWrapperFragment.newInstance();
		if (hasPodcastTab()) pages[podcastPageIndex] = PodcastWrapperFragment.newInstance();
		pages[favoritesPageIndex] = FavoritesFragment.newInstance();
		int[] labels = {R.string.tab_play, R.string.tab_video, R.string.tab_menu_name, R.string.tab_media,
				R.string.podcast, R.string.tab_favorites};
		LinearLayout tabBar = findViewById(R.id.tab_bar);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < pages.length; i++) {
			// Disabled pages get neither a fragment nor a tab, so the tab buttons follow the
			// enabled pages in index order.
			if (pages[i] == null) continue;
			transaction.add(R.id.pages, pages[i], pageTags[i]);
			// Every page except the current one is added hidden and held at STARTED, so only the
			// shown page reaches RESUMED.
			if (i != currentPage) transaction.hide(pages[i]).setMaxLifecycle(pages[i], Lifecycle.State.STARTED);
			Button tab = new Button(this);
			tab.setText(labels[i]);
			final int page = i;
			tab.setOnClickListener(v -> selectPage(page));
			// Zero width with weight 1 splits the bar evenly among the tabs.
			tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		// commitNow adds the pages synchronously, so they are attached before any tab click or
		// selectPage can run.
		transaction.commitNow();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		currentActivity = this;
		// volumeReady is set on the first resume and never cleared.
		volumeReady = true;
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mediaSession.release();
		// A newer MainActivity sets instance in its own onCreate, so instance is cleared only
		// while it still points at this one.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Listeners receive 90 for landscape and 0 for any other orientation.
		EventBus.getInstance().post(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? 90 : 0);
	}

	/** Full screen first, then the current tab's pushed screens, then the play page, then the app. */
	@Override
	public void onBackPressed() {
		Fragment page = pages[currentPage];
		if (isFullScreen() && page instanceof PlayFragment) {
			((PlayFragment) page).exitFullScreen();
		} else if (page != null && page.getChildFragmentManager().getBackStackEntryCount() > 1) {
			// A count above one means a screen was pushed over the tab's first screen, which sits
			// on the back stack itself (refreshMenu keeps entry 0).
			page.getChildFragmentManager().popBackStackImmediate();
			updateBackButton();
		} else if (currentPage != audioPageIndex && pages[audioPageIndex] != null) {
			selectPage(audioPageIndex);
		} else {
			super.onBackPressed();
		}
	}

	private void updateBackButton() {
		Fragment page = pages[currentPage];
		// isAdded guards getChildFragmentManager, which throws for a fragment not yet attached; a
		// page never created counts as nothing pushed.
		boolean pushed = page != null && page.isAdded() && page.getChildFragmentManager().getBackStackEntryCount() > 1;
		findViewById(R.id.back_imagebutton).setVisibility(pushed ? View.VISIBLE : View.GONE);
	}

	public static Boolean isTv() {
		// Without a live instance there is no Context to ask, so the answer is false.
		UiModeManager manager = instance == null ? null : (UiModeManager) instance.getSystemService(Context.UI_MODE_SERVICE);
		return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public static boolean isMultiChannel() {
		// Both video channels and audio channels are required; only then is the video page built.
		return !RadioTelveniaApplication.getAppState().getVideoChannels().isEmpty()
				&& RadioTelveniaApplication.getAppState().hasAudioChannels();
	}

	public static boolean isLargeLayout() {
		// Masks the size bits of screenLayout, so both LARGE and XLARGE screens count.
		return instance != null && (instance.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isTablet() {
		// smallestScreenWidthDp does not change with rotation, so the answer is the same in both
		// orientations.
		return getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean hasPodcastTab() {
		return RadioTelveniaApplication.getInstance().getPodcast() != null;
	}

	/** Podcast screens open in the podcast tab when it is the tab shown (else in the menu tab, where
	 * the menu cards open them), unless the podcasts are shown in the menu. */
	public static boolean isPodcastLayout() {
		return hasPodcastTab() && !PodcastConfig.showInMenu && instance != null && instance.currentPage == podcastPageIndex;
	}

	/** True once after each configuration load, so the podcast catalogue is fetched anew. */
	public static boolean podcastsNeedUpdate() {
		// Read-and-clear: the first caller after a load gets true, every later caller false until
		// the next load.
		boolean stale = podcastsStale;
		podcastsStale = false;
		return stale;
	}

	public static boolean useDashSeparator() {
		return RadioTelveniaApplication.getAppState().settings.dashSeparator;
	}

	public static boolean volumeInitialized() {
		return volumeReady;
	}

	public static boolean isBluetoothConnected() {
		// Only A2DP outputs count, so other Bluetooth audio such as SCO headsets gives false;
		// audioManager must already be set by onCreate.
		for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return true;
		}
		return false;
	}

	public static void tintProgressBar(ProgressBar progressBar, int color) {
		progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
	}

	/** The play bar's volume button follows the stream volume: muted or not. */
	public void refreshVolumeGraphic() {
		((android.widget.ImageButton) findViewById(R.id.playbar_volume_button)).setImageResource(
				currentVolume > 0 ? R.drawable.ic_volume_3_24dp : R.drawable.ic_volume_0_24dp);
	}

	public boolean isFullScreen() {
		// Full-screen state is read from the visibility of fullscreen_layout rather than kept in a
		// field.
		return findViewById(R.id.fullscreen_layout).getVisibility() == View.VISIBLE;
	}

	public boolean isVideoVisible() {
		Fragment page = pages[currentPage];
		return page instanceof PlayFragment && ((PlayFragment) page).isVideoModeEnabled();
	}

	/** Plays the channel on the given player page and shows that page. */
	public void playChannel(app.models.RadioChannel channel, int page) {
		// Switches first, then starts the channel; page must hold a PlayFragment, i.e.
		// audioPageIndex, or videoPageIndex when that page exists.
		selectPage(page);
		((PlayFragment) pages[page]).startMediaLive(channel);
	}

	@Override
	public Activity getHostActivity() {
		return this;
	}

	@Override
	public Fragment getPageFragment(int page) {
		// Out-of-range indices give null, as do disabled pages.
		return page >= 0 && page < pages.length ? pages[page] : null;
	}

	@Override
	public Fragment getTabFragment(int position) {
		return getPageFragment(position);
	}

	@Override
	public Fragment findFragment(String tag) {
		// Searches only the activity's own fragments, which carry the pageTags tags; screens
		// pushed inside a tab live in that tab's child manager and are not found here.
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Override
	public Fragment getFragmentById(int id) {
		return getPageFragment(id);
	}

	@Override
	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	public int getCurrentTabPosition() {
		return currentPage;
	}

	@Override
	public void selectPage(int page) {
		// Does nothing for a disabled page or for the page already shown; pages must already be
		// built, since pages[currentPage] is hidden next.
		if (pages[page] == null || page == currentPage) return;
		// Only the page shown is resumed, so that only its screen sets the title bar.
		getSupportFragmentManager().beginTransaction().hide(pages[currentPage]).setMaxLifecycle(pages[currentPage], Lifecycle.State.STARTED)
				.show(pages[page]).setMaxLifecycle(pages[page], Lifecycle.State.RESUMED).commitNow();
		currentPage = page;
		boolean player = pages[page] instanceof PlayFragment;
		// The play bar shows on every page except the player pages.
		findViewById(R.id.play_bar_view).setVisibility(player ? View.GONE : View.VISIBLE);
		// Player pages get the title held in PlayFragment.currentTitle.
		if (player) ((TextView) findViewById(R.id.main_textview_title)).setText(PlayFragment.currentTitle);
		updateBackButton();
	}

	@Override
	public void showTab(String tag) {
		for (int i = 0; i < pageTags.length; i++) {
			// Every matching tag is selected; an unknown tag changes nothing.
			if (pageTags[i].equals(tag)) selectPage(i);
		}
	}

	/** Shows the page of the tag; the play page is reloaded so that it starts what was picked. */
	@Override
	public void showFragment(String tag) {
		showTab(tag);
		// The reload follows the switch, so the page is already shown when its view is rebuilt.
		if (PLAY_FRAGMENT.equals(tag)) reloadPlayFragment();
	}

	/** Pushes a screen onto the menu tab and shows it. */
	@Override
	public void showFragment(Fragment fragment) {
		selectPage(menuPageIndex);
		// The fragment and its back stack entry share the class's simple name as tag.
		String tag = fragment.getClass().getSimpleName();
		// commit() is asynchronous, so the new screen appears only after this method has returned.
		pages[menuPageIndex].getChildFragmentManager().beginTransaction()
				.replace(R.id.menu_wrapper_anchor, fragment, tag).addToBackStack(tag).commit();
	}

	/** Returns the menu tab to its first screen. */
	@Override
	public void refreshMenu() {
		FragmentManager manager = pages[menuPageIndex].getChildFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			// popBackStack with flag 0 pops everything above the first entry and keeps that entry;
			// with an empty back stack the menu is left as it is.
			manager.popBackStack(manager.getBackStackEntryAt(0).getId(), 0);
		}
	}

	@Override
	public void refreshFavorites() {
		((FavoritesFragment) pages[favoritesPageIndex]).refresh();
	}

	/** Rebuilds the audio page's view, which sets up playback of the current channel or podcast. */
	@Override
	public void reloadPlayFragment() {
		Fragment play = pages[audioPageIndex];
		// Two synchronous commits: the first destroys the page's view and the second creates it
		// anew, so its view setup runs again while the fragment instance and its fields remain.
		getSupportFragmentManager().beginTransaction().detach(play).commitNow();
		getSupportFragmentManager().beginTransaction().attach(play).commitNow();
	}

	@Override
	public void startPlayback() {
		reloadPlayFragment();
	}

	@Override
	public MainActivity getPlayerController() {
		return this;
	}

	@Override
	public View getPlayView() {
		return findViewById(R.id.pages);
	}

	@Override
	public boolean hasBanner() {
		return false;
	}

	@Override
	public boolean hasVideoLogo() {
		return RadioTelveniaApplication.getAppState().getVideoLogo() != null;
	}

	@Override
	public boolean isAppInPause() {
		// True from onPause until the next onResume.
		return paused;
	}

	@Override
	public boolean isAutoPlayEnabled() {
		return RadioTelveniaApplication.getAppState().settings.autoPlay;
	}

	@Override
	public boolean isFlagSet(String flag) {
		return flags.contains(flag);
	}

	@Override
	public void onPlayerStarted() {
		// Activates the media session created in onCreate; onDestroy releases it.
		mediaSession.setActive(true);
	}

	@Override
	public void onPlayerStopped() {
		Log.d(TAG, "player stopped");
	}

	@Override
	public void showSongInfo(SongInfo song, boolean isPodcast) {
		// The album and year lines are left out only when null.
		new AlertDialog.Builder(this).setTitle(song.title)
				.setMessage(song.artist + (song.album == null ? "" : "\n" + song.album) + (song.year == null ? "" : "\n" + song.year))
				.setPositiveButton(R.string.ok, null).show();
	}

	@Override
	public void openUrl(String url) {
		try {
			// When no app can handle the URL it is only logged.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	public void openVideoUrl(String url) {
		openUrl(url);
	}

	@Override
	public void openYoutubeLink(String url) {
		openUrl(url);
	}

	@Override
	public SocialHelper getSocialHelper() {
		return socialHelper;
	}
}
