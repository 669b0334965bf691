/*
 * Resets the password for a phone number. setData stores the phone, the new password and the
 * verification code, and sendRequest posts them without a token. Failures come back from
 * NetworkRequestJSON as error text.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordRequest extends NetworkRequestJSON {

	public static final String URL = "https://ride-api.example:9002/resetPassword";

	private String mPhone;

	private String mPassword;

	private String mVerify;

	public ResetPasswordRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	public void setData(String phone, String password, String verify) {
		mPhone = phone;
		mPassword = password;
		mVerify = verify;
	}

	@Override
	protected String sendRequest() {
		JSONObject data = new JSONObject();

		try {
			data.put("phone", mPhone);
			data.put("password", mPassword);
			data.put("verify_code", mVerify);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return HttpTools.httpPostRequest(URL, data.toString());
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {
		// A null result signals success; no field of the reply is read.
		return null;
	}
}
