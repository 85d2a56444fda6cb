/*
 * Shows songs under two tabs, last played and favourites, which share one SongListAdapter.
 * Selecting or reselecting a tab calls showTab. For tab 1 it fills the adapter from the favourites
 * stored on the device. For tab 0 it empties the adapter and requests the last-songs JSON.
 * selectTab and refresh only record the tab and select it in the TabLayout, so the reload always
 * goes through the tab listener. selectedTab holds the choice across these calls and lets a late
 * response be dropped.
 */
package app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.ItemSpacingDecoration;
import app.adapters.SongListAdapter;
import app.models.RadioChannel;
import app.models.SongInfo;

/**
 * The favourites page: tab 0 lists the last songs played (the last-songs section's url), tab 1
 * the favourite songs kept on the device.
 */
public class FavoritesFragment extends Fragment {

	public static final String TAG = FavoritesFragment.class.getSimpleName();

	private static final int TAB_LAST_SONGS = 0;
	private static final int TAB_FAVORITES = 1;

	private TabLayout tabLayout;
	private SongListAdapter adapter;
	/**
	 * The tab to show, kept for selectTab calls that come before the view exists.
	 */
	private int selectedTab = TAB_LAST_SONGS;

	View rootView;

	public static FavoritesFragment newInstance() {
		return new FavoritesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.favorites_recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
		recyclerView.addItemDecoration(new ItemSpacingDecoration());
		adapter = new SongListAdapter(new ArrayList<SongInfo>());
		recyclerView.setAdapter(adapter);
		tabLayout = (TabLayout) rootView.findViewById(R.id.favorites_tab_layout);
		// Tabs are added in the order TAB_LAST_SONGS, then TAB_FAVORITES, so tab positions equal
		// those constants.
		tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_last_songs));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.favorites_tab_favorites));
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				showTab(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			// Selecting a tab that is already selected arrives here rather than in onTabSelected,
			// so onResume and refresh still reload through this callback.
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				showTab(tab.getPosition());
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the tab on each return, so new favourites show.
		selectTab(selectedTab);
	}

	/**
	 * Shows and reloads tab position (0 last songs, 1 favourites).
	 */
	public void selectTab(int position) {
		selectedTab = position;
		// Before the view exists, or while the fragment is detached, only selectedTab changes, and
		// onResume selects it later. A position with no tab is recorded but selects nothing.
		if (tabLayout != null && isAdded() && tabLayout.getTabAt(position) != null) {
			tabLayout.getTabAt(position).select();
		}
	}

	/**
	 * Reloads the tab shown, e.g. after a favourite was added or removed.
	 */
	public void refresh() {
		selectTab(selectedTab);
	}

	private void showTab(int position) {
		selectedTab = position;
		if (position == TAB_FAVORITES) {
			adapter.setSongs(SongInfo.getFavorites(getContext()));
			return;
		}
		// Cleared first so the favourites don't stay under the last-songs tab while the request
		// runs.
		adapter.setSongs(new ArrayList<SongInfo>());
		RadioChannel lastSongs = RadioTelveniaApplication.getInstance().getLastSongs();
		// Without a url, the last-songs tab stays empty.
		if (lastSongs != null && lastSongs.url != null && !lastSongs.url.equals("")) {
			RadioTelveniaApplication.requestJson(lastSongs.url, lastSongsListener, errorListener);
		}
	}

	private Response.Listener<JSONObject> lastSongsListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// A response that comes after a switch to the favourites is dropped.
			if (selectedTab != TAB_LAST_SONGS) return;
			try {
				adapter.setSongs(SongInfo.parseList(response));
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Errors are only logged; the list stays as showTab left it, empty.
			Log.d(TAG, "last songs error " + error.toString());
		}
	};
}
