/*
 * Looks up the counts for one station. setData stores a city and a station id, and sendRequest
 * posts them without a token. parseResult copies three integer fields from the reply into a
 * StationModel.
 */
package com.talletia.network.json;

import com.talletia.model.StationModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStationDetailRequest extends NetworkRequestJSON {

	private static final String URL = "https://www.app-server.example:9002/getStationDetail";

	public GetStationDetailRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	private String mCity;
	private int mStationId;

	public void setData(String city, int stationId) {
		mCity = city;
		mStationId = stationId;
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("city", mCity);
			jsonObject.put("station_id", mStationId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL, jsonObject.toString());
	}

	@Override
	protected Object parseResult(JSONObject jsonObject) throws JSONException {
		StationModel stationModel = new StationModel();
		// Reply keys and model fields are paired exactly as written here: BicycleCount goes to
		// UsefulBicycleCount and UsefulBPillarCount goes to EmptyBPillarCount. Renaming either
		// side means updating this mapping.
		stationModel.BPillarCount = jsonObject.getInt("BPillarCount");
		stationModel.UsefulBicycleCount = jsonObject.getInt("BicycleCount");
		stationModel.EmptyBPillarCount = jsonObject.getInt("UsefulBPillarCount");
		return stationModel;
	}
}
