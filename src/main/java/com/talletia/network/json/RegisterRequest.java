/*
 * Registers a new account. setData stores phone, password, verification code, display name and
 * gender, and sendRequest posts them without a token. parseResult builds a LoginModel, so a
 * successful registration yields a session token and profile in the same shape as a login.
 */
package com.talletia.network.json;

import com.talletia.model.LoginModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends NetworkRequestJSON {

	private static final String URL = "https://ride-api.example:9002/register";

	private int mGender;

	private String mUsername;

	private String mPassword;

	private String mVerifyCode;

	private String mPhone;

	public RegisterRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	public void setData(String phone, String password, String verifyCode,
			String username, int gender) {
		mPhone = phone;
		mPassword = password;
		mVerifyCode = verifyCode;
		mUsername = username;
		mGender = gender;
	}

	@Override
	protected String sendRequest() {
		JSONObject data = new JSONObject();
		try {
			data.put("phone", mPhone);
			data.put("password", mPassword);
			data.put("verify_code", mVerifyCode);
			// The display name is sent under "user_name" and the code under "verify_code"; the
			// server reads these exact keys.
			data.put("user_name", mUsername);
			data.put("gender", mGender);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return HttpTools.httpPostRequest(URL, data.toString());
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {
		LoginModel result = new LoginModel();
		result.userinfo = new UserInfoModel();

		// All six reply fields are required; if any is missing, JSONException makes the base class
		// return its failure message instead of a LoginModel.
		result.token = obj.getString("token");
		result.userinfo.uid = obj.getInt("uid");
		result.userinfo.name = obj.getString("name");
		result.userinfo.avatar_url = obj.getString("avatar_url");
		// Unlike LoginRequest and OauthRequest, this also reads ride_mile and sets neither type
		// nor typeId, so those LoginModel fields keep their defaults.
		result.userinfo.ride_mile = obj.getInt("ride_mile");
		result.userinfo.gender = obj.getInt("gender");

		return result;
	}
}
