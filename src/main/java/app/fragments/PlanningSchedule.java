/*
 * Shows today's programmes of the planning section as a pull-to-refresh list, and keeps the whole
 * parsed week in a static map keyed by day code. onCreateView shows at once whatever the map holds
 * for today, then requests the planning JSON. The response replaces the whole map, and showDay
 * builds a new PlanningAdapter for today's list. getCurrentItem reads the same map without any
 * view, so it can answer once an instance has loaded the schedule and returns null before that.
 * host comes from onAttach and goes to each adapter.
 */
package app.fragments;

import android.content.Context;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.ItemSpacingDecoration;
import app.adapters.PlanningAdapter;
import app.models.PlanningItem;
import app.models.RadioChannel;
import interfaces.RadioXdevelInterface;

/**
 * Today's programmes from the planning section's url, the one on air marked by PlanningAdapter.
 * A programme opens PlanningDetailFragment.
 */
public class PlanningSchedule extends Fragment {

	public static final String TAG = PlanningSchedule.class.getSimpleName();

	/**
	 * The last parsed schedule by day code ("mon".."sun"), shared so getCurrentItem returns the
	 * same objects the list shows.
	 */
	private static Map<String, ArrayList<PlanningItem>> schedule = new HashMap<>();

	private RadioXdevelInterface host;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;

	View rootView;

	public static PlanningSchedule newInstance() {
		return new PlanningSchedule();
	}

	/**
	 * The programme of today's schedule on air now ("HH:mm" within its start and end, both
	 * inclusive), or null.
	 */
	public static PlanningItem getCurrentItem() {
		// getDayKey gives today's code. A day with no entry, or a schedule not yet loaded, gives
		// null here.
		ArrayList<PlanningItem> today = schedule.get(PlayFragment.getDayKey());
		if (today == null) return null;
		// Times compare as strings, which follows clock order for zero-padded "HH:mm": "09:30"
		// lies within "09:00" to "10:00". An entry from "23:00" to "01:00" never matches, since no
		// time is both at or after 23:00 and at or before 01:00.
		String now = new SimpleDateFormat("HH:mm", Locale.ITALY).format(Calendar.getInstance().getTime());
		// When entries overlap, the first one in list order wins.
		for (PlanningItem item : today) {
			if (item.startTime != null && item.endTime != null
					&& now.compareTo(item.startTime) >= 0 && now.compareTo(item.endTime) <= 0) {
				return item;
			}
		}
		return null;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof RadioXdevelInterface) {
			host = (RadioXdevelInterface) context;
		} else {
			// Failing at attach means host is set whenever showDay builds an adapter from
			// onCreateView.
			throw new RuntimeException(context.toString()
					+ " must implement RadioXdevelInterface");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_planning_schedule, container, false);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.planning_schedule_recycler_view);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.planning_schedule_swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadSchedule();
			}
		});
		recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
		recyclerView.addItemDecoration(new ItemSpacingDecoration());
		// Shows the cached schedule before the request, so an earlier load fills the list at once.
		showDay();
		loadSchedule();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The back button shows only when this screen was pushed over another one of the tab.
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton))
				.setVisibility(getParentFragmentManager().getBackStackEntryCount() > 1 ? View.VISIBLE : View.GONE);
		RadioChannel planning = RadioTelveniaApplication.getInstance().getPlanning();
		if (planning != null)
			((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(planning.title);
	}

	@Override
	public void onPause() {
		super.onPause();
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
	}

	private void loadSchedule() {
		RadioChannel planning = RadioTelveniaApplication.getInstance().getPlanning();
		// Only a null url is skipped here; an empty one is still requested.
		if (planning != null && planning.url != null) {
			Log.d(TAG, "GetUrl " + planning.url);
			swipeRefreshLayout.setRefreshing(true);
			RadioTelveniaApplication.requestJson(planning.url, responseListener, errorListener);
		} else {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Shows today's programmes of the schedule. A new adapter each time, since PlanningAdapter
	 * keeps the on-air item it found first.
	 */
	private void showDay() {
		ArrayList<PlanningItem> today = schedule.get(PlayFragment.getDayKey());
		// Today's missing list becomes an empty one, so the adapter always gets a list and today's
		// day code.
		recyclerView.setAdapter(new PlanningAdapter(today != null ? today : new ArrayList<PlanningItem>(), host, PlayFragment.getDayKey()));
	}

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				// On a parse failure the earlier schedule stays in place, and the list below is
				// redrawn from it.
				schedule = PlanningItem.parseSchedule(response);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
			// The spinner stops and the list is redrawn whether parsing worked or not.
			swipeRefreshLayout.setRefreshing(false);
			showDay();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "planning error " + error.toString());
			// On error the list keeps what showDay last set.
			swipeRefreshLayout.setRefreshing(false);
		}
	};
}
