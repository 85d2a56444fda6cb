/*
 * Shows one list of podcasts, built either from a category map plus an index or from a ready list
 * of episodes passed in. onCreate reads the arguments, and onCreateView fills the podcasts list
 * through showSelectedCategory. It then builds a PodcastListAdapter or a PodcastEpisodeAdapter
 * over that same list, depending on the ARG_LIST_ADAPTER flag. A pull-to-refresh only reloads the
 * list from the map in the arguments and makes no network request.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.ItemSpacingDecoration;
import app.adapters.PodcastEpisodeAdapter;
import app.adapters.PodcastListAdapter;
import app.interfaces.RadioTelveniaInterface;
import app.models.Podcast;

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link RadioTelveniaInterface}
 * interface.
 */
public class PodcastListFragment extends Fragment {

    private static final String ARG_CATEGORIES = "param1";
    private static final String ARG_CATEGORYINDEX = "param2";
    private static final String ARG_PODCASTS = "param3";
    /** Set by newInstance: its rows open details (PodcastListAdapter); the other factories' rows
     * play or open (PodcastEpisodeAdapter). */
    private static final String ARG_LIST_ADAPTER = "listAdapter";
    /**
     * Null when the fragment was built with newInstanceWithItems.
     */
    private TreeMap<String, ArrayList<Podcast>> categories;

    public static final String TAG = PodcastListFragment.class.getSimpleName();

    private RadioTelveniaInterface host;
    private RecyclerView recyclerView;
    private AppCompatTextView categoryTitle;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter adapter;
    /**
     * Bundle.getInt returns 0 for a missing key, so after onCreate this is never null and defaults
     * to the first category.
     */
    private Integer categoryIndex;
    /**
     * Sixty seconds, that is 60000 ms.
     */
    private static final long CACHE_TIMEOUT =
            Long.valueOf("60") * 1000;
    /**
     * The adapter holds this same object; showSelectedCategory clears and refills it, then
     * notifies the adapter.
     */
    private ArrayList<Podcast> podcasts = new ArrayList<Podcast>();
    /**
     * Only assigned here, so onCreateView takes the LinearLayoutManager branch.
     */
    private int columns = 1;
    private View rootView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PodcastListFragment() {
    }

    public static PodcastListFragment newInstance(TreeMap<String, ArrayList<Podcast>> categories,
                                              int categoryIndex) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        // The map is serialized into the arguments. categoryIndex must be below its number of keys.
        args.putSerializable(ARG_CATEGORIES, categories);
        args.putInt(ARG_CATEGORYINDEX, categoryIndex);
        args.putBoolean(ARG_LIST_ADAPTER, true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only ARG_PODCASTS is set, so categories stays null and showSelectedCategory keeps this list
     * as given.
     */
    public static PodcastListFragment newInstanceWithItems(ArrayList<Podcast> episodes) {
        PodcastListFragment fragment = new PodcastListFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_PODCASTS, episodes);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * Sets no ARG_LIST_ADAPTER, so getBoolean returns false and the rows use
     * PodcastEpisodeAdapter.
     */
    public static PodcastListFragment newInstanceWithCategories(TreeMap<String, ArrayList<Podcast>> filteredMap, int position) {
        PodcastListFragment fragment = new PodcastListFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_CATEGORIES, filteredMap);
        args.putInt(ARG_CATEGORYINDEX, position);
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
            // An unchecked cast from the serialized map, which is null when the key is absent.
            categories = (TreeMap<String, ArrayList<Podcast>>) getArguments().getSerializable(ARG_CATEGORIES);
            categoryIndex = getArguments().getInt(ARG_CATEGORYINDEX);
            // Replaced only when episodes were passed; otherwise the initial empty list is kept.
            if (getArguments().getSerializable(ARG_PODCASTS) != null) {
                podcasts = (ArrayList<Podcast>)
                        getArguments().getSerializable(ARG_PODCASTS);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        final Context context = rootView.getContext();
        categoryTitle = (AppCompatTextView) rootView
                .findViewById(R.id.podcast_list_category_title_textview);
        categoryTitle.setTextColor(MainActivity.titleTextColor);
        LinearLayoutManager layoutManager;
        if (columns <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }
        // Runs before the adapter exists, so the NullPointerException from its
        // notifyDataSetChanged is caught, and the adapter built next receives the already-filled
        // list.
        showSelectedCategory();
        // The episode adapter needs the host cast to its own interface, and that cast fails when
        // the host does not implement it.
        adapter = getArguments().getBoolean(ARG_LIST_ADAPTER) ? new PodcastListAdapter(podcasts, host)
                : new PodcastEpisodeAdapter(podcasts, (interfaces.RadioXdevelInterface) host);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh copies the selected category from the argument map again and then
                // stops the spinner.
                showSelectedCategory();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        // The adapter is attached about 50 ms later on the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        recyclerView.addItemDecoration(new ItemSpacingDecoration());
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
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton))
                .setVisibility(View.VISIBLE);
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Keys come out in the TreeMap's sorted order: with keys "Interviews" and "News", index 1
     * picks "News", copies its podcasts into the list and sets the title to "News". The title
     * stays unchanged for "Podcast", or for "default" in any case. With categories null, the list
     * is left as given.
     */
    private void showSelectedCategory() {
        if (categories != null) {
            podcasts.clear();
            if (!categories.isEmpty() && (categoryIndex != null)) {
                String category = (String) categories.keySet().toArray()[categoryIndex];
                podcasts.addAll(categories.get(category));
                if ((!category.equals("Podcast") && !category.equalsIgnoreCase("default"))) {
                    categoryTitle.setText(category);
                }
                try {
                    adapter.notifyDataSetChanged();
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        // Runs on every call, so the spinner stops even when nothing was reloaded.
        stopRefreshing();

    }
}
