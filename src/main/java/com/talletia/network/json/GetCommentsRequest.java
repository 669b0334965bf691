/*
 * Loads a page of comments for a track. setData stores the track id and a last id, and sendRequest
 * posts both without a token. parseResult turns the comments array into an ArrayList of
 * CommentModel.
 */
package com.talletia.network.json;

import com.talletia.model.CommentModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCommentsRequest extends NetworkRequestJSON {

	public static final String URL = "https://www.app-server.example:9002/getComments";

	public GetCommentsRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	private long mTrackId;
	private int mLastId;

	public void setData(long trackId, int lastId) {
		mTrackId = trackId;
		mLastId = lastId;
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("track_id", mTrackId);
			jsonObject.put("last_id", mLastId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL, jsonObject.toString());
	}

	@Override
	protected Object parseResult(JSONObject jsonObject) throws JSONException {
		JSONArray array = jsonObject.getJSONArray("comments");
		ArrayList<CommentModel> list = new ArrayList<CommentModel>();
		// An empty array gives an empty list, never null. Unlike CommentRequest, no count is read
		// here, so the caller receives the bare list.
		if (array != null && array.length() > 0) {
			int size = array.length();
			for (int i = 0; i < size; i++) {
				list.add(new CommentModel(array.getJSONObject(i)));
			}
		}
		return list;
	}
}
