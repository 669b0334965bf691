/*
 * Sets the like state of a track for the user identified by the token. setData stores the track id
 * and requested state, sendRequest posts them with the token in the query string, and parseResult
 * returns a LikeModel holding the like count and state the server reports back.
 */
package com.talletia.network.json;

import com.talletia.model.LikeModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeTrackRequest extends NetworkRequestJSON {

	private final String URL = "https://ride-api.example:9002/likeTrack?token=";

	private long mTrackId;

	private int mNewState;

	public LikeTrackRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	public void setData(long id, int state) {
		mTrackId = id;
		mNewState = state;
	}

	@Override
	protected String sendRequest() {
		JSONObject data = new JSONObject();

		try {
			data.put("track_id", mTrackId);
			data.put("new_state", mNewState);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URL + mToken;
		return HttpTools.httpPostRequest(url, data.toString());
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {
		LikeModel data = new LikeModel();
		// Both values are read as strings and parsed with Integer.valueOf; a non-numeric string
		// throws NumberFormatException, which the JSONException handler in NetworkRequestJSON does
		// not cover.
		data.count = Integer.valueOf(obj.getString("like_count"));
		data.state = Integer.valueOf(obj.getString("new_state"));
		return data;
	}
}
