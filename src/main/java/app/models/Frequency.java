/*
 * Parses the list of broadcast cities and their frequency labels from the frequencies array,
 * keeping array order.
 */
package app.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Where the radio is heard on air: {"frequencies": [{"city": "...", "frequency": "FM 93.6"}, ...]}.
 */
public class Frequency {

	public String city;
	public String frequency;

	public static ArrayList<Frequency> parseFrequencies(JSONObject json) throws JSONException {
		JSONArray array = json.getJSONArray("frequencies");
		ArrayList<Frequency> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			Frequency item = new Frequency();
			// city and frequency are both required; getString throws JSONException when either is
			// missing.
			item.city = array.getJSONObject(i).getString("city");
			item.frequency = array.getJSONObject(i).getString("frequency");
			list.add(item);
		}
		return list;
	}
}
