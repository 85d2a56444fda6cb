/*
 * Shows a podcast channel's category tree as a vertical list, or as a two-column grid when the
 * channel asks for one. The tree comes from a JSON catalogue fetched over the network and is held
 * in a static map, so later instances can reuse it. onCreateView builds the list and calls
 * loadCategories. That method either reuses the map while it is under five minutes old or requests
 * the catalogue of the argument category or, without one, of the application's podcast channel. On
 * success the parsed tree either refreshes the adapter or, when it has exactly one top-level
 * category, goes to showCategoryFragment, which opens that category's feed in the hosting
 * wrapper's child manager.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.TreeMap;

import app.interfaces.RadioTelveniaInterface;
import app.models.Podcast;
import app.models.RadioChannel;

import app.adapters.ItemSpacingDecoration;
import app.adapters.PodcastCategoryAdapter;
import app.adapters.PodcastSubcategoryAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * <p/>
 * Activities containing this fragment MUST implement the {@link RadioTelveniaInterface}
 * interface.
 */
public class PodcastCategoryFragment3 extends Fragment {

    public static final String TAG = PodcastCategoryFragment3.class.getSimpleName();

    /**
     * Static, so every instance shows and reuses the same tree. Each top-level key maps to its own
     * map of keys to podcast lists.
     */
    private static TreeMap<String, TreeMap<String, ArrayList<Podcast>>> categories = new TreeMap<>();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RadioTelveniaInterface callback;
    private RecyclerView.Adapter adapter;
    /**
     * Uptime in milliseconds of the last request sent for the podcast channel. It is static, so
     * the five-minute window spans instances. While it is null the next load always requests.
     */
    private static Long lastRefreshTime = null;
	/**
	 * Made afresh for each view. It is removed after a load when fewer top-level categories than
	 * PodcastCategoryAdapter.columnThreshold arrive.
	 */
	private ItemSpacingDecoration itemDecoration;

    private RadioChannel category;
	/**
	 * Becomes 2 in onCreateView when the podcast channel's gridLayout flag is set. Otherwise it
	 * stays 1 and a linear list is used.
	 */
	private int columns = 1;

    /**
     * Replaces the shared map with the parsed tree. If parsing throws, the old map is kept, the
     * spinner is still hidden in the finally block, and the branch below runs on that old map.
     */
    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            try {
                categories = Podcast.parseCategoryTree(response);
            }catch (JSONException | IllegalStateException e){
                Log.e(TAG, e.toString());
            } finally {
	            if(itemDecoration != null && categories.size() < PodcastCategoryAdapter.columnThreshold) recyclerView.removeItemDecoration(itemDecoration);
                hideRefreshing();
            }

            // A single top-level category skips this list and opens its feed at once. Any other
            // count goes to the adapter, and a null adapter is only logged.
            if (categories.size() == 1) showCategoryFragment();
            else {
                try {
                    ((PodcastSubcategoryAdapter) adapter).updateCategories(categories);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    /**
     * A failure leaves the previous map and its timestamp in place. getString throws
     * IllegalStateException when the fragment is no longer attached, which is caught, and the
     * spinner is hidden either way.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e){
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }
        }
    };

    public PodcastCategoryFragment3() {
    }

    public static PodcastCategoryFragment3 newInstance() {
        return new PodcastCategoryFragment3();
    }

    /**
     * The category is stored under "param1" as a Serializable and read back in onCreate. From then
     * on, every load fetches that category's URL instead of the podcast channel's.
     */
    public static PodcastCategoryFragment3 newInstanceWithCategory(RadioChannel category) {
        PodcastCategoryFragment3 podcastCategoryFragment = new PodcastCategoryFragment3();
        Bundle args = new Bundle();
        args.putSerializable("param1", category);
        podcastCategoryFragment.setArguments(args);
        return podcastCategoryFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface. It is passed to the adapter and is used
        // in showCategoryFragment to reach the wrapper tab fragments.
        if (context instanceof RadioTelveniaInterface) {
            callback = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = (RadioChannel) getArguments().getSerializable("param1");
        }
    }

    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);

        Context context = rootView.getContext();
        LinearLayoutManager lm;

        // radio may be null here. In that case the list stays linear and the spacing decoration is
        // added.
        RadioChannel radio = RadioTelveniaApplication.getInstance().getPodcastChannel();
        if(radio != null && radio.gridLayout) {
	        columns = 2;
        }
	    if (columns <= 1)
            lm = new LinearLayoutManager(context);
        else {
            lm = new GridLayoutManager(context, columns);
        }
	    itemDecoration = new ItemSpacingDecoration();

	    // When MainActivity marks podcasts as stale, the shared map is emptied before the adapter
	    // wraps it, so entries from an older catalogue are not shown.
	    if(MainActivity.podcastsNeedUpdate()) categories.clear();
        adapter = new PodcastSubcategoryAdapter(categories, (interfaces.RadioXdevelInterface) callback);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_category_list_recycler_view);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategories(true);
            }
        });
        recyclerView.setLayoutManager(lm);
	    lm.setOrientation(LinearLayoutManager.VERTICAL);
	    lm.scrollToPosition(0);
        // The adapter is attached from a message posted 50 ms later to this thread's looper, after
        // this method has already returned the view.
        new Handler().postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            recyclerView.setAdapter(adapter);
	        }
        }, 50);
        if(radio == null || !radio.gridLayout) recyclerView.addItemDecoration(itemDecoration);
        // A category passed as argument always fetches its own catalogue, not the cached one.
        loadCategories(MainActivity.podcastsNeedUpdate() || category != null);
	    return rootView;
    }

    /**
     * Load categories from server
     * includes caching
     */
	private void loadCategories(Boolean forceReload) {
        // uptimeMillis does not advance during deep sleep, so time asleep does not count toward
        // the five minutes.
        long currentTime = SystemClock.uptimeMillis();
        long currentTimeout = 5 * 60 * 1000; // 5 minute timeout

		// A cache hit needs all four conditions. For example, with a stamp at 1,000,000 ms, a load
		// at 1,250,000 is within 1,300,000 and reuses the map, while one at 1,300,001 requests
		// again. A cached single category still redirects to its feed.
		if(!categories.isEmpty() && !forceReload && lastRefreshTime != null && currentTime <= (lastRefreshTime + currentTimeout)) {
            if(categories.size() == 1) showCategoryFragment();
			return;
		}

        // The time is stamped when the request is sent, not on success. A failed refresh over
        // non-empty data therefore still counts as fresh for five minutes. A category's catalogue
        // leaves no time, so the podcast channel's screen does not reuse it.
        lastRefreshTime = (category != null) ? null : currentTime;
		RadioChannel radio;
		if(category != null) {
			radio = category;
		} else radio = RadioTelveniaApplication.getInstance().getPodcastChannel();

		// With no channel or URL, nothing is requested and the swipe's spinner is hidden.
		if(radio != null && radio.url != null) {
			Log.d(TAG, "volleyGetMainPodcastCategories GetUrl " + radio.url);
            // The spinner is forced on only when nothing is cached. With data already shown, the
            // refresh runs without it unless a swipe started it.
            if(categories.isEmpty()) swipeRefreshLayout.setRefreshing(true);
			RadioTelveniaApplication.requestJson(radio.url, successListener, errorListener);
		} else hideRefreshing();
	}

	/**
	 * Show subcategory list
	 */
	private void showCategoryFragment() {
		// show category fragment keyed by the only category
		try {
			FragmentManager fm;
			FragmentTransaction ft;
			// With a podcast tab, the feed goes into that tab's wrapper and is committed allowing
			// state loss. Otherwise it goes into the menu wrapper with a plain commit. In both
			// cases a pop of the top back-stack entry is queued first, so the feed takes the place
			// of that entry.
			if(MainActivity.hasPodcastTab()) {
				fm = ((PodcastWrapperFragment) callback.getTabFragment(MainActivity.podcastTabPosition)).getChildFragmentManager();
				try {
					fm.popBackStack();
				} catch (IllegalStateException e) {
					Log.e(TAG, e.toString());
				}
				// Takes the first key in the map's order, which with one category is the only one.
				String key = (String) categories.keySet().toArray()[0];
				ft = fm.beginTransaction().replace(R.id.podcast_wrapper_anchor, JsonFeedFragment.withCategories(categories.get(key)), JsonFeedFragment.TAG).addToBackStack(JsonFeedFragment.TAG);
				ft.commitAllowingStateLoss();
			} else {
				fm = ((MenuWrapperFragment) callback.getTabFragment(MainActivity.menuTabPosition)).getChildFragmentManager();
				try {
					fm.popBackStack();
				} catch (IllegalStateException e) {
					Log.e(TAG, e.toString());
				}
				String key = (String) categories.keySet().toArray()[0];
				ft = fm.beginTransaction().replace(R.id.menu_wrapper_anchor, JsonFeedFragment.withCategories(categories.get(key)), JsonFeedFragment.TAG).addToBackStack(JsonFeedFragment.TAG);
				ft.commit();
			}
		} catch (NullPointerException e){
			Log.e(TAG, e.toString());
		}
	}

    private void hideRefreshing() {
        if(swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
	    RadioTelveniaApplication.logEvent("PODCAST_display");
	    ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
	    AppCompatTextView titleView = (AppCompatTextView) getActivity().findViewById(R.id.main_textview_title);
        // The category's title is used unless it is empty or the literal text "null". In those
        // cases the generic podcast string is shown.
        if(category != null && !category.title.equals("") && !category.title.equals("null")) {
	        titleView.setText(category.title);
        } else titleView.setText(R.string.podcast);
    }

    /**
     * Hides the back button again that onResume made visible.
     */
    @Override
    public void onPause() {
	    super.onPause();
	    ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

}
