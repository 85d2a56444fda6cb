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

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;

import java.util.ArrayList;
import java.util.TreeMap;

import app.adapters.ItemSpacingDecoration;
import app.adapters.PodcastEpisodeAdapter;
import app.interfaces.RadioTelveniaInterface;
import app.models.Podcast;

/**
 * Shows one list of podcast episodes: either a fixed list, or one category picked by position from
 * a map. The host activity must implement RadioTelveniaInterface, or onAttach throws.
 */
public class PodcastListFragment extends Fragment {

    public static final String TAG = PodcastListFragment.class.getSimpleName();
    private static final long REFRESH_INTERVAL = Long.valueOf("60") * 1000L;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private TreeMap<String, ArrayList<Podcast>> categoryMap;
    private Integer categoryIndex;
    private ArrayList<Podcast> items = new ArrayList<>();

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private View rootView;
    private RadioTelveniaInterface callback;
    private SwipeRefreshLayout swipeRefresh;
    private AppCompatTextView categoryTitle;


    /**
     * Only ARG_PARAM3 is set, so categoryMap stays null and refreshList keeps this list as given.
     */
    public static PodcastListFragment newInstanceWithItems(ArrayList<Podcast> episodes) {
        PodcastListFragment fragment = new PodcastListFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM3, episodes);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * position counts into the category names in sorted order, not in the order they were added to
     * the map.
     */
    public static PodcastListFragment newInstanceWithCategories(TreeMap<String, ArrayList<Podcast>> filteredMap, int position) {
        PodcastListFragment fragment = new PodcastListFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, filteredMap);
        args.putInt(ARG_PARAM2, position);
        fragment.setArguments(args);

        return fragment;
    }


    private void hideRefreshing() {
        if (swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch(NullPointerException npe) {
                android.util.Log.e(TAG, npe.toString());
            }
        }
    }

    private void refreshList() {
        if (categoryMap != null) {
            items.clear();

            if (!categoryMap.isEmpty() && categoryIndex!= null) {

                // toArray follows the TreeMap's sorted key order, so categoryIndex must be below
                // the number of keys. For keys "A", "B" and "C", index 1 selects "B".
                String valoreSelezionato = (String) categoryMap.keySet().toArray()[categoryIndex];
                items.addAll(categoryMap.get(valoreSelezionato));

                // "Podcast" is skipped only with exact case and "default" in any case; for those
                // the title keeps its layout text.
                if (!valoreSelezionato.equals("Podcast") && !valoreSelezionato.equalsIgnoreCase("default")) {
                    categoryTitle.setText(valoreSelezionato);
                }

                try {
                    ((PodcastEpisodeAdapter)adapter).updateEpisodes(items);
                } catch (NullPointerException npe) {
                    Log.e(TAG, npe.toString());
                }
            }
        }
        // This runs on every path, so the swipe spinner stops even when nothing was reloaded.
        hideRefreshing();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioTelveniaInterface) {
            callback = (RadioTelveniaInterface) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            categoryMap = (TreeMap<String, ArrayList<Podcast>>)
                    getArguments().getSerializable(ARG_PARAM1);
            // getInt yields 0 when ARG_PARAM2 is absent, so categoryIndex is never null once
            // arguments exist.
            categoryIndex = getArguments().getInt(ARG_PARAM2);

            if (getArguments().getSerializable(ARG_PARAM3) != null) {
                items = (ArrayList<Podcast>) getArguments().getSerializable(ARG_PARAM3);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        categoryTitle = rootView.findViewById(R.id.podcast_list_category_title_textview);
        categoryTitle.setTextColor(MainActivity.titleTextColor);

        Context context = rootView.getContext();
        // One column or fewer gives a plain list; more columns give a grid with that many columns.
        RecyclerView.LayoutManager layoutManager =
                ((MainActivity.gridColumnCount <= 1) ?
                        new LinearLayoutManager(context) :
                        new GridLayoutManager(context, MainActivity.gridColumnCount)
                );

        adapter = new PodcastEpisodeAdapter(items, callback);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.podcast_list_recycler_view);

        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
           @Override
           public void onRefresh() {
               refreshList();
           }
        });

        // GridLayoutManager extends LinearLayoutManager, so the casts below hold for either layout
        // choice.
        recyclerView.setLayoutManager(layoutManager);

        ((LinearLayoutManager) layoutManager).E2(RecyclerView.VERTICAL);
        ((LinearLayoutManager) layoutManager).D1(0);

        // The adapter is attached shortly after the view is created
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // refreshList runs before this posted call, so the adapter already holds the items
                // when it is attached.
                recyclerView.setAdapter(adapter);
            }
        }, 50);



        recyclerView.i(new ItemSpacingDecoration());
        // adapter must already exist here, because refreshList casts it to PodcastEpisodeAdapter.
        refreshList();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The back button is hidden while paused and shown again on resume, so it is visible only
        // while this list is on screen.
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
    }
}
