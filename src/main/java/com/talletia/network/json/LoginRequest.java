/*
 * Logs in with a phone number and password. sendRequest posts the stored credentials without a
 * token, so setData must be called first. parseResult builds a LoginModel holding the session
 * token and a UserInfoModel with uid, name, avatar and gender.
 */
package com.talletia.network.json;

import com.talletia.model.LoginModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends NetworkRequestJSON {
	private final String PATH = "https://ride-api.example:9002/login";

	private String mUsername;

	private String mPassword;

	public LoginRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	public void setData(String name, String password) {
		mUsername = name;
		mPassword = password;
	}

	@Override
	protected String sendRequest() {
		JSONObject data = new JSONObject();
		try {
			// The name argument of setData is sent under the "phone" key, so callers pass the
			// phone number as the username.
			data.put("phone", mUsername);
			data.put("password", mPassword);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return HttpTools.httpPostRequest(PATH, data.toString());
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {

		LoginModel result = new LoginModel();
		result.userinfo = new UserInfoModel();

		result.token = obj.getString("token");
		// Local logins get the fixed type "Local", and typeId is derived from the uid, for example
		// uid 42 gives "42". OauthRequest instead reads type and typeId from the server.
		result.type = "Local";
		result.userinfo.uid = obj.getInt("uid");
		result.userinfo.name = obj.getString("name");
		result.userinfo.avatar_url = obj.getString("avatar_url");
		result.userinfo.gender = obj.getInt("gender");
		result.typeId = String.valueOf(result.userinfo.uid);
		return result;
	}

}
