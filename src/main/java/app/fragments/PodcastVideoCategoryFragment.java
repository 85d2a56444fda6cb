/*
 * Shows the video podcast channel's categories as a list or grid, from a JSON catalogue fetched
 * over the network. The catalogue is parsed into a static map of category keys to podcast lists
 * that all instances share. onCreateView picks the column count and adapter, then loadCategories
 * either reuses the map while it is under five minutes old or requests the channel's URL. On
 * success the parsed map goes to the adapter or, when it holds exactly one category, the menu
 * wrapper's current screen is replaced by a PodcastListFragment for it. Pull-to-refresh forces a
 * request, and failures only log and hide the spinner.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * <p/>
 * Activities containing this fragment MUST implement the {@link RadioTelveniaInterface}
 * interface.
 */
public class PodcastVideoCategoryFragment extends Fragment {

    public static final String TAG = PodcastVideoCategoryFragment.class.getSimpleName();

    /**
     * Static, so a new view wraps whatever the last successful parse left here.
     */
    private static TreeMap<String, ArrayList<Podcast>> categories = new TreeMap<>();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RadioTelveniaInterface callback;
    private RecyclerView.Adapter adapter;
    /**
     * Set each time a request is sent, whether or not it later succeeds. It is null until the
     * first request.
     */
    private static Long lastRefreshTime = null;

    private String firstArgument;
    private String secondArgument;
	/**
	 * Becomes 2 for a grid channel on a normal screen. Otherwise it takes
	 * MainActivity.columnCount, and a value of 1 or less gives a linear list.
	 */
	private int columns = 1;

    /**
     * Stores the parsed map, or keeps the old one if parsing throws. The spinner is hidden in
     * every case before the size check below runs.
     */
    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            try {
                categories = Podcast.parseCategories(response);
            }catch (JSONException | IllegalStateException e){
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }

            // With exactly one category, the list is skipped and that category's podcasts are
            // opened directly.
            if (categories.size() == 1) showCategoryFragment();
            else {
                try {
                    ((PodcastCategoryAdapter) adapter).updateCategories(categories);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    /**
     * Only logs and hides the spinner. getString on a detached fragment throws
     * IllegalStateException, which is caught here.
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

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PodcastVideoCategoryFragment() {
    }

    public static PodcastVideoCategoryFragment newInstance() {
        return new PodcastVideoCategoryFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }
    }

    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);

        Context context = rootView.getContext();
        LinearLayoutManager lm;

        // The grid flag wins only on normal screens. For example, a grid channel on a phone gives
        // 2 columns, while on a large layout columnCount applies whatever the flag says.
        RadioChannel radio = RadioTelveniaApplication.getInstance().getVideoPodcastChannel();
        if(radio.gridLayout && !MainActivity.isLargeLayout()) {
	        columns = 2;
        } else columns = MainActivity.columnCount;
        if (columns <= 1)
            lm = new LinearLayoutManager(context);
        else {
	        lm = new GridLayoutManager(context, columns);
        }

	    // The adapter receives the column count and wraps the current shared map, which may still
	    // hold an earlier catalogue.
	    adapter = new PodcastCategoryAdapter(categories, (interfaces.RadioXdevelInterface) callback, columns);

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
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
		        recyclerView.setAdapter(adapter);
            }
        }, 50);
        // Row spacing is added only when the channel has no grid flag and the screen is not large.
        // On a large screen columnCount may still give one column, and then no spacing is added.
        if(!radio.gridLayout && !MainActivity.isLargeLayout()) recyclerView.addItemDecoration(new ItemSpacingDecoration());
        // This load never forces a request, so a view made within five minutes of the last request
        // only reuses the map.
        reloadCategories();
        return rootView;
    }

    /**
     * Loads categories, reusing the cached ones while they are still fresh
     */
    private void reloadCategories() {
            loadCategories(false);
    }

    /**
     * Load categories from server
     * includes caching
     */
    private void loadCategories(Boolean forceReload) {
        long currentTime = SystemClock.uptimeMillis();
        long currentTimeout = 5 * 60 * 1000; // 5 minute timeout

        // For example, with a stamp at 2,000,000 ms, a load at 2,299,999 reuses the map and one at
        // 2,300,001 requests again. A forced refresh or an empty map always requests.
        if(!categories.isEmpty() && !forceReload && lastRefreshTime != null && currentTime <= (lastRefreshTime + currentTimeout)){
            if(categories.size() == 1) showCategoryFragment();
            return;
        }

        // The time is stamped before the reply arrives, so a failed request still starts a new
        // five-minute window.
        lastRefreshTime = currentTime;
        RadioChannel radio = RadioTelveniaApplication.getInstance().getVideoPodcastChannel();

	    if(radio != null && radio.url != null) {
            Log.d(TAG, "GetUrl " + radio.url);
            // The spinner is forced on only when there is nothing to show yet.
            if(categories.isEmpty()) swipeRefreshLayout.setRefreshing(true);
            RadioTelveniaApplication.requestJson(radio.url, successListener, errorListener);
        } else hideRefreshing();
    }

    /**
     * Show podcast list of the only category
     */
    private void showCategoryFragment() {
        try {
            // A pop of the top back-stack entry of the menu wrapper is queued first. Then a
            // PodcastListFragment takes its place, given the whole map and index 0, which is its
            // only category.
            FragmentManager fm = ((MenuWrapperFragment) callback.getTabFragment(MainActivity.menuTabPosition)).getChildFragmentManager();
            try {
                fm.popBackStack();
            } catch (IllegalStateException e){
                Log.e(TAG, e.toString());
            }
            FragmentTransaction ft = fm.beginTransaction().replace(R.id.menu_wrapper_anchor, PodcastListFragment.newInstanceWithCategories(categories, 0), PodcastListFragment.TAG).addToBackStack(PodcastListFragment.TAG);
            ft.commit();
        } catch (NullPointerException e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Does nothing before onCreateView has looked up the swipe layout.
     */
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

    /**
     * Logs a display event, shows the activity's back button and sets the video podcast title.
     */
    @Override
    public void onResume() {
        super.onResume();
	    RadioTelveniaApplication.logEvent("PODCAST_video_display");
	    ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.video_podcast);
    }

	@Override
	public void onPause() {
		super.onPause();
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
	}

}
