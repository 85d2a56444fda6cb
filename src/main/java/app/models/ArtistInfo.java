/*
 * Turns a news response into a list of items that hold only their headline, in array order.
 */
package app.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A news headline of {"news": [{"headline": "..."}, ...]}.
 */
public class ArtistInfo {

	public String headline;

	public static ArrayList<ArtistInfo> parseList(JSONObject json) throws JSONException {
		JSONArray array = json.getJSONArray("news");
		ArrayList<ArtistInfo> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			ArtistInfo info = new ArtistInfo();
			// Both the news array and every headline are required; a missing one throws
			// JSONException and no list is returned.
			info.headline = array.getJSONObject(i).getString("headline");
			list.add(info);
		}
		return list;
	}
}
