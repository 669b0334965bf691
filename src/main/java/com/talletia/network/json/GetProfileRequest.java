/*
 * Loads another user's profile. setData stores that user's uid, and sendRequest posts it as
 * other_uid with the token on the URL. parseResult reads the nested profile object into a
 * UserInfoModel.
 */
package com.talletia.network.json;

import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProfileRequest extends NetworkRequestJSON {

	private final String URL = "https://www.app-server.example:9002/getProfile?token=";

	public GetProfileRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	private int mOtherUid;

	public void setData(int otherUid) {
		mOtherUid = otherUid;
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("other_uid", mOtherUid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL + mToken, jsonObject.toString());
	}

	@Override
	protected Object parseResult(JSONObject jsonObject) throws JSONException {
		// The parameter is rebound to the inner profile object, so every key below is read from it
		// and not from the top-level reply. A missing profile key throws JSONException.
		jsonObject = jsonObject.getJSONObject("profile");
		UserInfoModel userInfoModel = new UserInfoModel();
		userInfoModel.uid = jsonObject.getInt("uid");
		userInfoModel.name = jsonObject.getString("name");
		userInfoModel.gender = jsonObject.getInt("gender");
		userInfoModel.avatar_url = jsonObject.getString("avatar_url");
		return userInfoModel;
	}
}
