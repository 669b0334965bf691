/*
 * Fetches one page of the users who liked a ride track. setData stores the track id and page,
 * sendRequest posts both as JSON with no token, and parseResult turns the "like" array into
 * UserInfoModel objects after NetworkRequestJSON has seen a zero code.
 */
package com.talletia.network.json;

import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTrackLikeRequest extends NetworkRequestJSON {

	private final String URL = "https://ride-api.example:9002/getRideTrackLikeList";
	
	private long mTrackId;
	
	private int mPage;
	
	public GetTrackLikeRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}
	
	public void setData(long trackId, int page) {
		mTrackId = trackId;
		mPage = page;
	}

	@Override
	protected String sendRequest() {
		JSONObject data = new JSONObject();

		try {
			data.put("trackId", mTrackId);
			data.put("page", mPage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL, data.toString());
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {
		
		// optJSONArray yields null when "like" is missing, so a missing or empty array gives an
		// empty list instead of an error.
		JSONArray array = obj.optJSONArray("like");
		
		ArrayList<UserInfoModel> list = new ArrayList<UserInfoModel>();
		if(array != null && array.length() > 0) {
			for(int i = 0; i < array.length(); ++i) {
				JSONObject like = array.getJSONObject(i);
				UserInfoModel user = new UserInfoModel();
				user.uid = like.getInt("uid");
				user.name = like.getString("username");
				user.avatar_url = like.getString("avatar_url");
				// Gender is optional and becomes 0 when absent, while uid, username and avatar_url
				// are required and throw JSONException if missing.
				user.gender = like.optInt("gender");
				list.add(user);
			}
		}
		return list;
	}

}
