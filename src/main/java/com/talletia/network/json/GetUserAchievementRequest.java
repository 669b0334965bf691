/*
 * Retrieves a user's achievement data. setData stores the uid, sendRequest posts it as {"uid":
 * ...} without a token, and parseResult hands the whole successful reply to AchievementModel's
 * constructor.
 */
package com.talletia.network.json;

import com.talletia.model.AchievementModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserAchievementRequest extends NetworkRequestJSON {

	private int mUid;

	public static final String URL = "https://ride-api.example:9002/getUserAchievement";
	
	public GetUserAchievementRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}
	
	public void setData(int uid) {
		mUid = uid;
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {
		
		// The entire response object, including its "code" field, is passed on; AchievementModel
		// decides which fields it reads.
		return new AchievementModel(obj);
	}

	@Override
	protected String sendRequest() {
		JSONObject data = new JSONObject();

		try {
			data.put("uid", mUid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL, data.toString());
	}

}
