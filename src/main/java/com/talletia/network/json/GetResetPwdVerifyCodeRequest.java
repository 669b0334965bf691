/*
 * Requests a verification code for a password reset. It reuses GetVerifyCodeRequest, its inherited
 * mPhone and its result parsing, and overrides only sendRequest to post the phone number to its
 * own endpoint without a token.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetResetPwdVerifyCodeRequest extends GetVerifyCodeRequest {

	private static final String URL = "https://www.app-server.example:9002/getResetPwdVerifyCode";

	public GetResetPwdVerifyCodeRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("phone", mPhone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL, jsonObject.toString());
	}
}
