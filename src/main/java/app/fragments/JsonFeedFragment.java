/*
 * Shows podcast categories in a list or grid, taken either from a map passed in the arguments or
 * from JSON fetched at a channel's podcastUrl via RadioTelveniaApplication.requestJson. The
 * category map and last fetch time are static, so every instance shares them, and a fetch is
 * skipped when the previous one is under five minutes old unless forced or the map is empty.
 * onCreateView builds the layout manager, adapter and pull-to-refresh, then calls loadCategories;
 * responseListener parses the reply into categories and pushes it into the adapter. When exactly
 * one category exists, the category screen is skipped and openPodcastList shows
 * PodcastListFragment in the hosting tab's wrapper instead.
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

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.TreeMap;

import interfaces.RadioXdevelInterface;

import app.adapters.ItemSpacingDecoration;
import app.adapters.PodcastCategoryAdapter;

import app.models.Podcast;
import app.models.RadioChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFeedFragment extends Fragment {

    public static final String TAG = JsonFeedFragment.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM3 = "param3";

    // Fetch data no more than once every 5 minutes
    private static final int STALE_THRESHOLD_ms = 300000;

    /**
     * Set in onCreateView; 1 or less selects a linear list, more selects a grid with that many
     * columns.
     */
    private int spanCount = 1;

    /**
     * Uptime in ms of the last request, or null to allow the next load to fetch.
     * SystemClock.uptimeMillis stops during deep sleep, so time asleep does not count toward the
     * threshold.
     */
    private static Long lastFetchTime;

    /**
     * From ARG_PARAM1; when set it replaces the application's podcast channel as the source and
     * forces a reload on view creation.
     */
    private RadioChannel feedChannel;
    private RadioXdevelInterface hostInterface;

    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView.Adapter adapter;
    private ItemSpacingDecoration spacingDecoration;

    /**
     * categories is static and shared across instances; savedCategories belongs to this instance.
     * onCreateView either gives categories a new empty map or points it at savedCategories.
     */
    private static TreeMap<String, ArrayList<Podcast>> categories = new TreeMap<>();
    /**
     * Starts as an empty map, so a fragment made without arguments keeps it non-null and
     * loadCategories returns without fetching. onCreate sets it to null when the arguments lack
     * ARG_PARAM3, as withChannel's do, which is what lets a fetch happen.
     */
    private TreeMap<String, ArrayList<Podcast>> savedCategories = new TreeMap<>();

    /**
     * Builds the fragment for an explicit channel. Because feedChannel is then non-null,
     * onCreateView forces a reload.
     */
    static public JsonFeedFragment withChannel(RadioChannel feedChannel) {

        JsonFeedFragment fragment = new JsonFeedFragment();

        final Bundle args = new Bundle();

        args.putSerializable(ARG_PARAM1, feedChannel);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Shows the given map without any fetch; a map with exactly one entry goes straight to the
     * podcast list.
     */
    public static JsonFeedFragment withCategories(TreeMap<String, ArrayList<Podcast>> categories) {

        JsonFeedFragment fragment = new JsonFeedFragment();

        final Bundle args = new Bundle();

        args.putSerializable(ARG_PARAM3, categories);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (context instanceof RadioXdevelInterface) {
            hostInterface = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    /**
     * Example with the cache in play: last fetch at 1,000,000 ms; a call at 1,200,000 is within
     * 1,300,000, so nothing is requested, while a call at 1,400,000 fetches again. Passed-in
     * categories end the method before any of this.
     */
    private void loadCategories(Boolean force) {

        if (savedCategories != null) {
            if (savedCategories.size() == 1) openPodcastList();
            return;
        }

        long timeStamp = SystemClock.uptimeMillis();

        // don't reload the data if the last fetch was less than STALE_THRESHOLD_ms ago
        if (categories.isEmpty() || force) {
            // An empty map or a forced call discards the timestamp, so the staleness check below
            // cannot skip the fetch.
            lastFetchTime = null;
        }

        if (lastFetchTime != null && timeStamp <= lastFetchTime + STALE_THRESHOLD_ms) {
            // A cached single category still leads straight to the podcast list, as a fresh
            // response would.
            if (categories.size() == 1) openPodcastList();
            return;
        }

        // Stamped before the request, so a failed request also counts toward the threshold; an
        // empty map resets it on the next call, which then retries.
        lastFetchTime = timeStamp;

        RadioChannel radioChannel = (feedChannel != null) ? feedChannel :
                RadioTelveniaApplication.getInstance().getPodcastChannel();

        if (radioChannel != null && radioChannel.podcastUrl != null) {

            Log.d(TAG, "volleyGetPodcastCategories GetUrl " + radioChannel.podcastUrl);

            // The spinner is started only for an empty list; a pull-to-refresh gesture shows the
            // SwipeRefreshLayout indicator by itself.
            if (categories.isEmpty()) {
                swipeRefreshLayout.setRefreshing(true);
            }

            RadioTelveniaApplication.requestJson(radioChannel.podcastUrl,
                    responseListener, errorListener);

        } else {
            // With no channel or URL, any spinner started by a swipe is stopped here.
            hideRefreshing();
        }

    }

    // Custom Adapters have their data set in the Listener
    private com.android.volley.Response.Listener<JSONObject> responseListener = new com.android.volley.Response.Listener<JSONObject>() {

        // Replaces the static map with the parsed one; on a parse error the previous map stays.
        // The finally block drops the spacing decoration when fewer categories than
        // PodcastCategoryAdapter.columnThreshold arrived and stops the spinner, whether or not
        // parsing worked.
        @Override
        public void onResponse(JSONObject response) {

            try {

                categories = Podcast.parseCategories(response);

            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {

                if (spacingDecoration != null &&
                        categories.size() < PodcastCategoryAdapter.columnThreshold) {
                    recyclerView.removeItemDecoration(spacingDecoration);
                }

                hideRefreshing();

            }

            if (categories.size() == 1) {
                openPodcastList();
            }
            else {

                // The NullPointerException catch covers an adapter not yet set for this instance.
                try {
                    ((PodcastCategoryAdapter) adapter).updateCategories(categories);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }

            }

        }

    };

    /**
     * getString throws IllegalStateException once the fragment is no longer attached; the spinner
     * is stopped in finally either way.
     */
    private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {

            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }

        }

    };

    /**
     * swipeRefreshLayout is null until onCreateView, so a call before it does nothing.
     */
    private void hideRefreshing() {
        final SwipeRefreshLayout layout = swipeRefreshLayout;
        if (layout == null) return;

        try {
            layout.setRefreshing(false);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Opens PodcastListFragment for the categories, starting at index 0. It goes into the podcast
     * tab's wrapper when this screen is hosted there, and otherwise into the menu tab's wrapper. A
     * missing or mistyped host fragment is only logged.
     */
    private void openPodcastList() {

        try {

            final FragmentTransaction transaction;

            // The branch follows the parent's type, but the wrapper used is looked up through the
            // host by tab tag.
            if (getParentFragment() instanceof PodcastWrapperFragment) {

                final FragmentManager childFragmentManager =
                        ((PodcastWrapperFragment) hostInterface.findFragment(MainActivity.podcastTabTag))
                                .getChildFragmentManager();

                try {
                    // Pops the wrapper's top back-stack entry before pushing the list, so the list
                    // takes that entry's place rather than stacking above it.
                    childFragmentManager.popBackStack();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }

                transaction = childFragmentManager.beginTransaction();
                transaction.replace(R.id.podcast_wrapper_anchor,
                        PodcastListFragment.newInstanceWithCategories(categories, 0),
                        PodcastListFragment.TAG).addToBackStack(PodcastListFragment.TAG);

            } else {
                final FragmentManager childFragmentManager =
                        ((MenuWrapperFragment) hostInterface.findFragment(MainActivity.menuTabTag))
                                .getChildFragmentManager();

                try {
                    childFragmentManager.popBackStack();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }

                transaction = childFragmentManager.beginTransaction();
                transaction.replace(R.id.menu_wrapper_anchor,
                        PodcastListFragment.newInstanceWithCategories(categories, 0),
                        PodcastListFragment.TAG).addToBackStack(PodcastListFragment.TAG);
            }

            // Allows the commit after the activity saved its state, since this can run from a late
            // network response.
            transaction.commitAllowingStateLoss();

        } catch (NullPointerException | IllegalStateException e) {
            Log.e(TAG, e.toString());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            feedChannel = (RadioChannel) getArguments().getSerializable(ARG_PARAM1);
            // An argument Bundle without ARG_PARAM3 yields null here, enabling fetching in
            // loadCategories.
            savedCategories = (TreeMap<String, ArrayList<Podcast>>) getArguments().
                    getSerializable(ARG_PARAM3);
        }

    }

    @Override
    public void onPause() {

        super.onPause();

        // Hides the activity's back button while this screen is paused; onResume shows it again,
        // so the activity layout must contain back_imagebutton.
        final AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);

    }

    @Override
    public void onResume() {

        super.onResume();

        final AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);

        final AppCompatTextView titleText = getActivity().findViewById(R.id.main_textview_title);

        if (feedChannel != null && !feedChannel.title.equals("") && !feedChannel.title.equals("null")) {
        }

    }

    @Override
    public void onDetach() {

        super.onDetach();

        hostInterface = null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);

        final Context context = rootView.getContext();

        final RadioChannel channel = RadioTelveniaApplication.getInstance().getPodcastChannel();

        // Two columns for a grid channel off TV, or on any tablet; otherwise the app-wide column
        // count decides.
        if ((channel != null && channel.gridLayout && !MainActivity.isTv()) || MainActivity.getInstance().isTablet()) {
            spanCount = 2;
        } else {
            spanCount = MainActivity.columnCount;
        }

        // GridLayoutManager extends LinearLayoutManager, so this one variable holds either kind.
        LinearLayoutManager layoutManager;

        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        spacingDecoration = new ItemSpacingDecoration();

        // Without saved categories the list starts from a new empty map, leaving the one another
        // screen holds as it is, so it stays blank until the fetch answers.
        if (savedCategories == null) {
            categories = new TreeMap<>();
        } else {
            // No need to load to get data
            categories = savedCategories;
        }

        // The adapter receives the same map object that categories now points to; later responses
        // reach it through updateCategories.
        adapter = new PodcastCategoryAdapter(categories, hostInterface, spanCount);
        recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Forces a fetch, yet passed-in categories still make loadCategories
                        // return before fetching.
                        loadCategories(true);
                    }
                }
        );

        recyclerView.setLayoutManager(layoutManager);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // Attach the adapter after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Runs 50 ms later on the thread that created the Handler; recyclerView is read
                // when the runnable runs.
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        // Spacing only for linear, non-TV lists; responseListener may remove it again when few
        // categories arrive.
        if ((channel == null || !channel.gridLayout) && !MainActivity.isTv()) {
            recyclerView.addItemDecoration(spacingDecoration);
        }

        // Force a reload when a channel was passed as argument.

        loadCategories(feedChannel != null);

        return rootView;

    }

}
