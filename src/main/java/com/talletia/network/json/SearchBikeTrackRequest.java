/*
 * Fetches the recorded location points of a bike track for a given time. setData stores the time
 * and sendRequest posts it as {"time": ...}, with the token in the query string. parseResult logs
 * the raw reply and converts each "track" element into a LocationModel.
 */
package com.talletia.network.json;

import com.talletia.model.LocationModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;
import com.talletia.tools.MyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchBikeTrackRequest extends NetworkRequestJSON {

	private final String URL = "https://ride-api.example:9002/"
			+ "searchBikeTrack?token=";

	private long date;

	public SearchBikeTrackRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	public void setData(long date) {
		this.date = date;
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {

		ArrayList<LocationModel> list = new ArrayList<LocationModel>();

		MyLog.d("ride", "get search track result " + obj.toString());
		
		// getJSONArray throws when "track" is absent, so such a reply ends in the base class's
		// failure message rather than an empty list.
		JSONArray array = obj.getJSONArray("track");

		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); ++i) {
				LocationModel loc = new LocationModel(array.getJSONObject(i));
				list.add(loc);
			}
		}
		return list;
	}

	@Override
	protected String sendRequest() {
		JSONObject object = new JSONObject();
		try {
			object.put("time", date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL + mToken, object.toString());
	}
}
