/*
 * Shows podcast categories fetched as JSON, either for the application's podcast channel or for a
 * station passed to newInstance. The category map and its refresh time are static, so the podcast
 * channel's screen reuses a result for five minutes across instances, while a station screen
 * starts from an empty map and always requests. onCreateView builds the list and calls
 * fetchCategories. The response replaces the map and drops item spacing for short lists. It then
 * either gives the map to the CategoryAdapter or, with exactly one category, replaces this screen
 * with that category's PodcastListFragment in the menu wrapper's child fragment manager.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.CategoryAdapter;
import app.adapters.ItemSpacingDecoration;
import app.interfaces.RadioTelveniaInterface;
import app.models.Podcast;
import app.models.RadioChannel;

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link RadioTelveniaInterface}
 * interface.
 */
public class PodcastCategoryFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    /**
     * Null for the podcast channel's screen; when set, it supplies the request URL and the title,
     * and it forces every fetch.
     */
    private RadioChannel station;

    public static final String TAG = PodcastCategoryFragment.class.getSimpleName();

    /**
     * A TreeMap keeps keys in natural String order, so a category's position in keySet, which
     * PodcastListFragment uses as its index, follows that sorted order.
     */
    private static TreeMap<String, ArrayList<Podcast>> categories = new TreeMap<>();
    /**
     * Uptime in milliseconds of the last podcast-channel request; null lets the next fetch go
     * ahead, and a station fetch resets it to null.
     */
    private static Long lastRefreshTime;
    private RadioTelveniaInterface host;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter adapter;
    private View rootView;
    /**
     * Becomes 2 only when the podcast channel is set to gridLayout, which selects the grid branch
     * below.
     */
    private int columns = 1;
    /**
     * Kept as a field so responseListener can remove the same decoration instance.
     */
    private ItemSpacingDecoration spacingDecoration;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PodcastCategoryFragment() {
    }

    @SuppressWarnings("unused")
    public static PodcastCategoryFragment newInstance(RadioChannel station) {
        PodcastCategoryFragment fragment = new PodcastCategoryFragment();
        Bundle args = new Bundle();
        // The station is serialized into the arguments and read back in onCreate.
        args.putSerializable(ARG_PARAM1, station);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioTelveniaInterface) {
            host = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            station = (RadioChannel) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        final Context context = rootView.getContext();
        // The podcast channel's gridLayout decides both the column count and the spacing below,
        // even on a station screen.
        RadioChannel channel = RadioTelveniaApplication.getInstance()
                .getPodcastChannel();
        if (channel != null && channel.gridLayout) {
            columns = 2;
        }
        LinearLayoutManager layoutManager;
        if (columns <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }
        spacingDecoration = new ItemSpacingDecoration();
        // The adapter receives this same map. Later parses replace the map, so setCategories must
        // hand the new one over. The podcast channel's screen reuses the cache; a station's starts
        // from a new empty map, leaving the one others hold as it is.
        if (station != null) categories = new TreeMap<>();
        adapter = new CategoryAdapter(categories, host);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_category_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh forces a request regardless of the five-minute window.
                fetchCategories(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        // The adapter is attached about 50 ms later on the calling thread's looper, so the list
        // stays empty until then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        // Spacing applies only to the single-column layout, and responseListener may remove it
        // again once the category count is known.
        if (channel == null || !channel.gridLayout) {
            recyclerView.addItemDecoration(spacingDecoration);
        }
        // Forced for a station, so its catalogue is always requested; the podcast channel's screen
        // follows the cache rules.
        fetchCategories(station != null);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton))
                .setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        android.util.Log.d(TAG, "onResume");
        // Records a screen view on every resume, including returns from the back stack.
        RadioTelveniaApplication.trackScreen("PODCAST_display");
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton))
                .setVisibility(View.VISIBLE);
        final AppCompatTextView titleView = (AppCompatTextView)
                getActivity().findViewById(R.id.main_textview_title);
        // The title view is looked up now and filled 200 ms later on the main looper; a station
        // title of "" or the literal "null" falls back to the podcast string.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (station != null && !station.title.equals("") && !station.title.equals("null")) {
                    titleView.setText(station.title);
                } else {
                    titleView.setText(R.string.podcast);
                }
            }
        }, 200);
    }

    private com.android.volley.Response.Listener < JSONObject > responseListener
            = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            // On a parse error the previous map is kept, and the rest of this handler sees that.
            try {
                categories = Podcast.parseCategories(jsonObject);
            } catch (JSONException e) {
                android.util.Log.e(TAG, e.toString());
            } catch (IllegalStateException exception) {
                Log.e(TAG, exception.toString());
            } finally {
                // This also runs after a parse failure and then checks the old map; with
                // minItemsForSpacing at 3, for example, a map of 2 categories removes the spacing.
                if ((spacingDecoration != null)
                        && (categories.size() < CategoryAdapter.minItemsForSpacing)) {
                    recyclerView.removeItemDecoration(spacingDecoration);
                }
                stopRefreshing();
            }
            /*
             * If there is only one category, show it directly.
             */
            if (categories.size() == 1) {
                // With a single category, the adapter is not updated; the screen moves straight to
                // that category's episode list.
                openPodcastList();
            } else {
                try {
                    ((CategoryAdapter) adapter).setCategories(categories);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    private com.android.volley.Response.ErrorListener errorListener
            = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            try {
                // Fragment.getString throws IllegalStateException once the fragment has no
                // context, which is caught so that the spinner is still stopped.
                Log.d(TAG,
                        getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
        }
    };

    private void stopRefreshing() {
        // The null check covers calls made before onCreateView has set the layout.
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void fetchCategories(Boolean forceFetch) {
        long now = SystemClock.uptimeMillis();
        // Cached categories are reused for five minutes unless a refresh is forced.
        if ((categories.isEmpty() || forceFetch)
                || (lastRefreshTime == null)
                || ((now > (lastRefreshTime + 300000L)))) {
            // Stamped before the request, so a failed request also opens a new five-minute window.
            // A station's catalogue leaves no time, so the podcast channel's screen does not reuse it.
            lastRefreshTime = (station != null) ? null : now;
            // A station's URL takes priority over the application's podcast channel.
            RadioChannel channel = (station != null) ? station
                    : RadioTelveniaApplication.getInstance().getPodcastChannel();
            if ((channel != null) && (channel.url != null)) {
                Log.d(TAG, "GetUrl " + channel.url);
                // The spinner is started by hand only when nothing is cached, since a
                // pull-to-refresh already shows it.
                if (categories.isEmpty()) {
                    swipeRefreshLayout.setRefreshing(true);
                }
                RadioTelveniaApplication.requestJson(channel.url, responseListener, errorListener);
            } else {
                stopRefreshing();
            }
        } else if (categories.size() == 1) {
            openPodcastList();
        }
    }

    /*
     * If there is only one category, open it directly.
     */
    private void openPodcastList() {
        try {
            FragmentManager fragmentManager = ((app.fragments.MenuWrapperFragment) host
                    .getFragmentById(MainActivity.MENU_WRAPPER_ID))
                    .getChildFragmentManager();
            try {
                fragmentManager.popBackStack();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
            fragmentManager.beginTransaction()
                    .replace(R.id.menu_wrapper_anchor,
                            PodcastListFragment.newInstance(categories, 0), PodcastListFragment.TAG)
                    .addToBackStack(PodcastListFragment.TAG)
                    .commitAllowingStateLoss();
        } catch (NullPointerException | IllegalStateException e) {
            Log.e(TAG, e.toString());
        }
    }
}
