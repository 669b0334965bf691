/*
 * Loads a page of a user's favorite tracks. setData stores the uid and a last id, and sendRequest
 * posts both with the token on the URL. parseResult builds one RecordModel for each element of the
 * tracks array.
 */
package com.talletia.network.json;

import com.talletia.model.RecordModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFavoriteTracksRequest extends NetworkRequestJSON {

	private final String URL = "https://www.app-server.example:9002/getFavoriteTracks?token=";

	public GetFavoriteTracksRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	private int mUid;
	/**
	 * Kept as a long, unlike the int last ids in the comment and message requests.
	 */
	private long mLastId;

	public void setData(int uid, long lastId) {
		mUid = uid;
		mLastId = lastId;
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", mUid);
			jsonObject.put("last_id", mLastId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL + mToken, jsonObject.toString());
	}

	@Override
	protected Object parseResult(JSONObject jsonObject) throws JSONException {
		JSONArray array = jsonObject.getJSONArray("tracks");
		ArrayList<RecordModel> list = new ArrayList<RecordModel>();
		if (array != null && array.length() > 0) {
			JSONObject json;
			int size = array.length();
			for (int i = 0; i < size; i++) {
				// Each element is parsed by the RecordModel constructor and then its type is
				// overwritten. Whatever type the constructor set is replaced for every entry.
				json = array.getJSONObject(i);
				RecordModel recordModel = new RecordModel(json);
				// record type used for favorite tracks
				recordModel.type = 3;
				list.add(recordModel);
			}
		}
		return list;
	}
}
