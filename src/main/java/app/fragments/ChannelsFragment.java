/*
 * Shows the songs of the last-songs section as a pull-to-refresh list. onCreateView wires the list
 * to an empty SongListAdapter and starts a load, and each swipe starts another. loadSongs asks
 * RadioTelveniaApplication for the section and sends a JSON request if it has a url. The listeners
 * stop the spinner and, on success, replace the adapter's songs with the parsed list. onResume and
 * onPause set the activity's shared back button and title.
 */
package app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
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
 * The last songs played, from the last-songs section's url.
 */
public class ChannelsFragment extends Fragment {

	public static final String TAG = ChannelsFragment.class.getSimpleName();

	private SwipeRefreshLayout swipeRefreshLayout;
	private SongListAdapter adapter;

	View rootView;

	public static ChannelsFragment newInstance() {
		return new ChannelsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_channels, container, false);
		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.channels_recycler_view);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.channels_swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadSongs();
			}
		});
		recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
		recyclerView.addItemDecoration(new ItemSpacingDecoration());
		// Starts empty so the list can show before any response arrives.
		adapter = new SongListAdapter(new ArrayList<SongInfo>());
		recyclerView.setAdapter(adapter);
		// Runs after swipeRefreshLayout and adapter are set, which both the request and its
		// listeners use.
		loadSongs();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The back button shows only when this screen was pushed over another one of the tab.
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton))
				.setVisibility(getParentFragmentManager().getBackStackEntryCount() > 1 ? View.VISIBLE : View.GONE);
		RadioChannel lastSongs = RadioTelveniaApplication.getInstance().getLastSongs();
		if (lastSongs != null)
			((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(lastSongs.title);
	}

	@Override
	public void onPause() {
		// Hides the back button on leaving; the next screen sets it again in its own onResume.
		super.onPause();
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
	}

	private void loadSongs() {
		RadioChannel lastSongs = RadioTelveniaApplication.getInstance().getLastSongs();
		// With no section, or a null or empty url, no request is sent and the spinner is turned
		// off. This also ends a swipe the user started.
		if (lastSongs != null && lastSongs.url != null && !lastSongs.url.equals("")) {
			Log.d(TAG, "GetUrl " + lastSongs.url);
			swipeRefreshLayout.setRefreshing(true);
			RadioTelveniaApplication.requestJson(lastSongs.url, responseListener, errorListener);
		} else {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			swipeRefreshLayout.setRefreshing(false);
			try {
				// On a parse failure the error is only logged and the list keeps its previous
				// songs.
				adapter.setSongs(SongInfo.parseList(response));
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "last songs error " + error.toString());
			// On a failed request the list keeps what it showed before.
			swipeRefreshLayout.setRefreshing(false);
		}
	};
}
