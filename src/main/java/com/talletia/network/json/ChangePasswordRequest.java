/*
 * Posts a password change. setData stores the current and new passwords, and sendRequest sends
 * them as a JSON body to a URL that ends with the inherited mToken. parseResult returns null
 * because nothing from the reply is kept.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordRequest extends NetworkRequestJSON {

	public static final String URL = "https://www.app-server.example:9002/changePassword?token=";

	public ChangePasswordRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	private String mPassword;
	private String mNewPassword;

	public void setData(String password, String newPassword) {
		mPassword = password;
		mNewPassword = newPassword;
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("password", mPassword);
			jsonObject.put("new_password", mNewPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The token is joined directly onto the URL, so it must be set through the base class
		// before this runs.
		return HttpTools.httpPostRequest(URL + mToken, jsonObject.toString());
	}

	@Override
	protected Object parseResult(JSONObject jsonObject) throws JSONException {
		return null;
	}
}
