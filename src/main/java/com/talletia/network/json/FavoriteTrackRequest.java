/*
 * Changes whether a track is a favorite. setData stores the track id and the requested state, and
 * sendRequest posts both with the token on the URL. parseResult returns new_state from the reply
 * as a String, while the request sent it as an int.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteTrackRequest extends NetworkRequestJSON {

	private final String URL = "https://www.app-server.example:9002/favoriteTrack?token=";

	public FavoriteTrackRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	private long mTrackId;
	/**
	 * Posted as new_state, and it stays 0 unless setData supplies another value.
	 */
	private int mNewState;

	public void setData(long trackId, int newState) {
		mTrackId = trackId;
		mNewState = newState;
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("track_id", mTrackId);
			jsonObject.put("new_state", mNewState);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL + mToken, jsonObject.toString());
	}

	@Override
	protected Object parseResult(JSONObject jsonObject) throws JSONException {
		return jsonObject.getString("new_state");
	}
}
