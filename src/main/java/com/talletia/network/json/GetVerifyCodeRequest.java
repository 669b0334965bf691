/*
 * Requests a verification code for a phone number. setData stores the phone and sendRequest posts
 * it as {"phone": ...} with no token; a successful reply yields the server's "message" string as
 * the result.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVerifyCodeRequest extends NetworkRequestJSON {

	private static final String URL = "https://ride-api.example:9002/"
			+ "getVerifyCode";

	/**
	 * Protected, unlike the other requests' fields, so subclasses in or outside this package can
	 * read or replace the phone directly.
	 */
	protected String mPhone;

	public GetVerifyCodeRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	public void setData(String phone) {
		mPhone = phone;
	}

	@Override
	protected String sendRequest() {
		JSONObject data = new JSONObject();

		try {
			data.put("phone", mPhone);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return HttpTools.httpPostRequest(URL, data.toString());
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {
		return obj.getString("message");
	}

}
