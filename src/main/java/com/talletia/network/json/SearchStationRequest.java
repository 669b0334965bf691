/*
 * Finds stations near a coordinate. setData stores city, longitude and latitude, and sendRequest
 * posts them with a fixed radius and page. parseResult keeps only stations of one literal type and
 * reads their id, position and occupancy details. SearchStationByKeywordRequest reuses this parser
 * with a different request body.
 */
package com.talletia.network.json;

import com.talletia.model.StationModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchStationRequest extends NetworkRequestJSON {

	private static final String URL = "https://ride-api.example:9002/"
			+ "searchStation";

	private double mLongitude;
	
	private double mLatitude;
	
	private String mCity;

	public SearchStationRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	public void setData(String city, double longitude, double latitude) {
		mLongitude = longitude;
		mLatitude = latitude;
		mCity = city;
	}

	@Override
	protected String sendRequest() {
		JSONObject data = new JSONObject();
		try {
			data.put("lon", mLongitude);
			data.put("lat", mLatitude);
			// Radius 3000 and page 1 are fixed, so callers can neither widen the search nor page
			// past the first result set.
			data.put("radius", 3000);
			data.put("page", 1);
			// The city is sent for every value except the literal "xm". Calling equals on the
			// literal means a null mCity does not throw here.
			if(!"xm".equals(mCity)) {
				data.put("city", mCity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return HttpTools.httpPostRequest(URL, data.toString());
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {
		ArrayList<StationModel> stationList = new ArrayList<StationModel>();
		JSONArray stations = obj.getJSONArray("stations");

		int count = stations.length();

		for (int i = 0; i < count; i++) {
			JSONObject object = stations.getJSONObject(i);
			StationModel station = new StationModel();
			station.name = object.getString("name");
			station.type = object.getString("type");
			// Stations of any other type are dropped, so the list can be shorter than the
			// "stations" array.
			if (station.type.equals("公共自行车")) {
				station.id = object.getInt("id");
				station.lon = object.optDouble("lon");
				station.lat = object.optDouble("lat");
				JSONObject data = object.optJSONObject("data");
				
				// The nested "data" object is optional; without it, status and the three counts
				// keep their default values.
				if(data != null) {
					station.status = data.optString("status");
					station.BPillarCount = data.optInt("BPillarCount");
					station.EmptyBPillarCount = data
							.optInt("EmptyBPillarCount");
					station.UsefulBicycleCount = data
							.optInt("UsefulBicycleCount");
				}
				stationList.add(station);
			}

		}
		return stationList;
	}
}
