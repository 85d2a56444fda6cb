/*
 * Shows the headlines of the news section as a pull-to-refresh plain list. onCreateView builds an
 * empty ArrayAdapter and starts a load, and each swipe starts another. loadNews sends a JSON
 * request when the section has a url. On success the adapter is cleared and refilled with each
 * parsed ArtistInfo's headline; on error only the spinner stops. onResume and onPause set the
 * activity's shared back button and title.
 */
package app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONException;
import org.json.JSONObject;

import app.models.ArtistInfo;
import app.models.RadioChannel;

/**
 * The headlines of the news section's url.
 */
public class NewsFragment extends Fragment {

	public static final String TAG = NewsFragment.class.getSimpleName();

	private SwipeRefreshLayout swipeRefreshLayout;
	private ArrayAdapter<String> adapter;

	View rootView;

	public static NewsFragment newInstance() {
		return new NewsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_news, container, false);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.news_swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadNews();
			}
		});
		// No items at first; they arrive only through the response listener.
		adapter = new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_list_item_1);
		((ListView) rootView.findViewById(R.id.news_listview)).setAdapter(adapter);
		loadNews();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The back button shows only when this screen was pushed over another one of the tab.
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton))
				.setVisibility(getParentFragmentManager().getBackStackEntryCount() > 1 ? View.VISIBLE : View.GONE);
		RadioChannel news = RadioTelveniaApplication.getInstance().getNews();
		if (news != null)
			((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(news.title);
	}

	@Override
	public void onPause() {
		// Hides the back button on leaving; the next screen sets it again.
		super.onPause();
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
	}

	private void loadNews() {
		RadioChannel news = RadioTelveniaApplication.getInstance().getNews();
		// With no section, or a null or empty url, no request is sent and the spinner is turned
		// off.
		if (news != null && news.url != null && !news.url.equals("")) {
			Log.d(TAG, "GetUrl " + news.url);
			swipeRefreshLayout.setRefreshing(true);
			RadioTelveniaApplication.requestJson(news.url, responseListener, errorListener);
		} else {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			swipeRefreshLayout.setRefreshing(false);
			try {
				// Cleared before parsing, so if parseList throws, the list is left empty rather
				// than holding the old headlines.
				adapter.clear();
				for (ArtistInfo info : ArtistInfo.parseList(response)) {
					// ArrayAdapter.add tells the list of the change on each call, so rows appear
					// as they are added.
					adapter.add(info.headline);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "news error " + error.toString());
			// On error the list keeps its previous headlines.
			swipeRefreshLayout.setRefreshing(false);
		}
	};
}
