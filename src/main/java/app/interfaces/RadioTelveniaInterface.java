/*
 * Lists the calls that fragments and adapters make on their host. These cover page and tab lookup
 * and switching, and showing fragments by tag or by instance. They also cover refreshing the menu
 * and favourites, player control and state flags, showing song info, and opening links.
 * getPlayerController is declared to return MainActivity, so every implementer must hand back an
 * instance of that class.
 */
package app.interfaces;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.telvenia.radioxdevel.MainActivity;

import app.models.SongInfo;
import app.utils.SocialHelper;

/**
 * What the fragments and adapters ask of the host activity (MainActivity): its pages and tabs,
 * the player, and links opened outside the app.
 */
public interface RadioTelveniaInterface {
	Activity getHostActivity();
	Fragment getPageFragment(int page);
	Fragment getTabFragment(int position);
	Fragment findFragment(String tag);
	Fragment getFragmentById(int id);
	int getCurrentPage();
	int getCurrentTabPosition();
	void selectPage(int page);
	void showTab(String tag);
	void showFragment(String tag);
	void showFragment(Fragment fragment);
	void refreshMenu();
	void refreshFavorites();
	void reloadPlayFragment();
	void startPlayback();
	MainActivity getPlayerController();
	View getPlayView();
	boolean hasBanner();
	boolean hasVideoLogo();
	boolean isAppInPause();
	boolean isAutoPlayEnabled();
	boolean isFlagSet(String flag);
	boolean isTablet();
	void onPlayerStarted();
	void onPlayerStopped();
	void showSongInfo(SongInfo song, boolean isPodcast);
	void openUrl(String url);
	void openVideoUrl(String url);
	void openYoutubeLink(String url);
	SocialHelper getSocialHelper();
}
