/*
 * Loads the full detail of one ride track. setData stores the track id, and sendRequest posts it
 * as trackId. parseResult builds a RecordModel from the whole reply.
 */
package com.talletia.network.json;

import com.talletia.model.RecordModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTrackDetailRequest extends NetworkRequestJSON {

	private static final String URL = "https://www.app-server.example:9002/getRideTrackDetail";

	public GetTrackDetailRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	private long mTrackId;

	public void setData(long trackId) {
		mTrackId = trackId;
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("trackId", mTrackId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// the token is only appended when the user is logged in
		if (mToken != null && mToken.length() > 0) {
			// With mToken set to "abc", the request goes to URL plus ?token=abc. A null or empty
			// token posts to the bare URL, which has no query of its own.
			return HttpTools.httpPostRequest(URL + "?token=" + mToken, jsonObject.toString());
		} else {
			return HttpTools.httpPostRequest(URL, jsonObject.toString());
		}
	}

	@Override
	protected Object parseResult(JSONObject jsonObject) throws JSONException {
		return new RecordModel(jsonObject);
	}
}
