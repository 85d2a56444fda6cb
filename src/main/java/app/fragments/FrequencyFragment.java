/*
 * Shows a list of broadcast frequencies fetched as JSON from the application's frequency channel
 * URL. onCreateView builds the list, gives the frequencies list to a FrequencyAdapter and starts
 * an unforced fetch, while a pull-to-refresh forces one. The Volley listeners refill that same
 * list in place and pass it to the adapter, and every outcome stops the swipe spinner. A static
 * timestamp shared by all instances holds unforced requests to one per minute while the list has
 * items.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.FrequencyAdapter;
import app.adapters.ItemSpacingDecoration;
import app.interfaces.RadioTelveniaInterface;
import app.models.Frequency;
import app.models.RadioChannel;

import com.telvenia.donboscomadagascar.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link RadioTelveniaInterface}
 * interface.
 */
public class FrequencyFragment extends Fragment {

    /**
     * Read from the "param1" and "param2" arguments in onCreate; newInstance sets no arguments, so
     * both stay null for fragments it creates.
     */
    private String title;
    private String subtitle;
    public static final String TAG = FrequencyFragment.class.getSimpleName();
    /**
     * Set in onAttach, cleared in onDetach, and handed to the adapter when the view is built.
     */
    private RadioTelveniaInterface host;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter adapter;
    /**
     * The same list object is given to the adapter at creation and again through setFrequencies
     * after each response, because responses clear and refill it instead of assigning a new list.
     */
    private ArrayList<Frequency> frequencies = new ArrayList<Frequency>();
    private int columns = 1;
    /**
     * Static uptime in milliseconds of the last request, shared across instances and null until
     * the first one; a stamp of 100000 allows the next unforced request only once the uptime
     * passes 160000.
     */
    public static Long lastRequestTime;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FrequencyFragment() {
    }

    public static FrequencyFragment newInstance() {
        FrequencyFragment fragment = new FrequencyFragment();
        return fragment;
    }

    View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time with a RuntimeException when the activity lacks the host interface
        // that the adapter is given.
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
            title = getArguments().getString("param1");
            subtitle = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the view;
        // the logo view below is filled with the application's default logo bitmap.
        rootView = inflater.inflate(R.layout.fragment_frequence, container, false);
        ((AppCompatImageView) rootView.findViewById(R.id.frequence_radio_logo_image_view))
                .setImageBitmap(RadioTelveniaApplication
                        .getInstance().getDefaultLogo());

        final Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        // GridLayoutManager extends LinearLayoutManager, so one variable holds either: a
        // FREQUENCY_COLUMNS of 1 or less gives a single column, and 3 gives a three-column grid.
        if (MainActivity.FREQUENCY_COLUMNS <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, MainActivity.FREQUENCY_COLUMNS);
        }
        adapter = new FrequencyAdapter(frequencies, host);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.frequence_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.frequence_list_swipe_refresh_layout);
        // A pull-to-refresh passes true, which skips the one-minute reuse of the cached list.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchFrequencies(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        // The no-argument Handler posts to the looper of the calling thread, so for about 150 ms
        // after the view is built the recycler view has no adapter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 150);
        recyclerView.addItemDecoration(new ItemSpacingDecoration());
        // The fetch here is unforced; a new instance always requests because its list starts
        // empty, while a view rebuilt within a minute on an instance that still holds data sends
        // no request.
        loadFrequencies();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the detached activity.
        host = null;
    }

    @Override
    public void onPause() {
        // The back button is hidden on pause and shown again in onResume, which also sets the
        // activity title to the frequencies string; both views must exist in the activity's
        // layout.
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton))
                .setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton))
                .setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title))
                .setText(R.string.frequencies);
    }

    private com.android.volley.Response.Listener<JSONObject> responseListener
            = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // Parsed before the clear, so a response that fails to parse keeps the list shown.
                ArrayList<Frequency> parsed = Frequency.parseFrequencies(jsonObject);
                frequencies.clear();
                frequencies.addAll(parsed);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                // The finally stops the spinner whether or not parsing succeeded, and the adapter
                // below is then updated with the list, which is unchanged after a parse error.
                stopRefreshing();
            }
            try {
                ((FrequencyAdapter) adapter).setFrequencies(frequencies);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private com.android.volley.Response.ErrorListener errorListener
            = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            try {
                // Fragment.getString throws IllegalStateException once the fragment has no
                // context, so a response that arrives after detach is caught here while the
                // spinner is still stopped.
                android.util.Log.d(TAG,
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

    /**
     * Unforced entry point used when the view is built.
     */
    private void loadFrequencies() {
        fetchFrequencies(false);
    }

    private void fetchFrequencies(Boolean forceFetch) {
        long now = SystemClock.uptimeMillis();
        // Cached frequencies are reused for one minute unless a refresh is forced.
        if ((frequencies.isEmpty() || forceFetch)
                || (lastRequestTime == null)
                || ((now > (lastRequestTime + 60000L)))) {
            // Stamped before the request is sent, so a failed request also starts a new window;
            // with a stamp of 10000 and a current uptime of 70001, the check 70001 > 70000 passes
            // and 70001 becomes the new stamp.
            lastRequestTime = now;
            RadioChannel channel = RadioTelveniaApplication.getInstance()
                    .getFrequencyChannel();
            // Without a frequency channel or URL nothing is requested and the swipe's spinner is
            // stopped, yet the timestamp above has still moved.
            if ((channel != null) && (channel.url != null)) {
                Log.d(TAG, "GetUrl " + channel.url);
                // A successful reply is handled by responseListener and a failure by
                // errorListener; both end by stopping the spinner.
                RadioTelveniaApplication.requestJson(channel.url, responseListener, errorListener);
            } else {
                stopRefreshing();
            }
        }
    }
}
