/*
 * Parses a weekly schedule into lists of programme items keyed by day. parseSchedule walks every
 * key of the object, so any key becomes an entry, not only the seven day names. Each array element
 * goes through the private constructor.
 */
package app.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A programme of the schedule {"mon": [...], "tue": [...], ... "sun": [...]}. Times are "HH:mm".
 * Text fields are "" when absent.
 */
public class PlanningItem implements Serializable {

	public String title;
	public String hosts;
	public String description;
	public String startTime;
	public String endTime;
	/** Shown as the start in lists; startTime unless given. */
	public String startHour;
	/** The start as "HH:mm:ss"; startTime unless given. */
	public String time;
	public String imageUrl;
	public String imageUrl2;
	public String imageUrl3;
	public String fallbackImageUrl;
	public String fallbackImageUrl2;
	public String fallbackImageUrl3;

	private PlanningItem(JSONObject o) throws JSONException {
		title = o.optString("title");
		hosts = o.optString("hosts");
		description = o.optString("description");
		// startTime and endTime are required: getString throws JSONException, which aborts the
		// whole schedule parse.
		startTime = o.getString("startTime");
		endTime = o.getString("endTime");
		// Read after startTime so that it can serve as the fallback; e.g. {"startTime": "08:00"}
		// gives startHour and time both "08:00".
		startHour = o.optString("startHour", startTime);
		time = o.optString("time", startTime);
		imageUrl = o.optString("imageUrl");
		imageUrl2 = o.optString("imageUrl2");
		imageUrl3 = o.optString("imageUrl3");
		fallbackImageUrl = o.optString("fallbackImageUrl");
		fallbackImageUrl2 = o.optString("fallbackImageUrl2");
		fallbackImageUrl3 = o.optString("fallbackImageUrl3");
	}

	/** Day key ("mon" ... "sun") -> that day's programmes in the order given. */
	public static HashMap<String, ArrayList<PlanningItem>> parseSchedule(JSONObject json) throws JSONException {
		HashMap<String, ArrayList<PlanningItem>> schedule = new HashMap<>();
		// Keys come in the JSONObject's iteration order, and the HashMap keeps no order, so days
		// are looked up by key.
		Iterator<String> days = json.keys();
		while (days.hasNext()) {
			String day = days.next();
			JSONArray array = json.getJSONArray(day);
			ArrayList<PlanningItem> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				items.add(new PlanningItem(array.getJSONObject(i)));
			}
			schedule.put(day, items);
		}
		return schedule;
	}
}
