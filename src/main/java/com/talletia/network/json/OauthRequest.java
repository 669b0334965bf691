/*
 * Logs in through a third-party account. setData stores the provider type, the account id and the
 * provider's token, and sendRequest posts them with no app token. parseResult builds a LoginModel
 * with the app session token, the returned type and typeId, and the user's profile.
 */
package com.talletia.network.json;

import com.talletia.model.LoginModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class OauthRequest extends NetworkRequestJSON {

	private final String URL = "https://ride-api.example:9002/oauth";
	/**
	 * These three fields are package-private, so other classes in this package can read them
	 * directly.
	 */
	String mType;
	String mTypeId;
	String mOauthToken;

	public OauthRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	public void setData(String type, String id, String token) {
		mType = type;
		mTypeId = id;
		mOauthToken = token;
	}

	@Override
	protected String sendRequest() {
		JSONObject data = new JSONObject();

		try {
			data.put("type", mType);
			data.put("typeId", mTypeId);
			data.put("token", mOauthToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL, data.toString());
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {

		LoginModel result = new LoginModel();
		result.userinfo = new UserInfoModel();

		result.token = obj.getString("token");
		result.type = obj.getString("type");
		// typeId is optional and becomes an empty string when absent. Every other field is
		// required: a missing one throws JSONException, and the base class then returns its
		// failure message.
		result.typeId = obj.optString("typeId");
		result.userinfo.uid = obj.getInt("uid");
		result.userinfo.name = obj.getString("name");
		result.userinfo.avatar_url = obj.getString("avatar_url");
		result.userinfo.gender = obj.getInt("gender");
		return result;
	}

}
