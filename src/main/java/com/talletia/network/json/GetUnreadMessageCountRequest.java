/*
 * Asks for the unread message count by posting an empty body to a URL that carries the token. Once
 * the base class has seen a zero code, it returns the "count" field as a String rather than a
 * number.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUnreadMessageCountRequest extends NetworkRequestJSON {

	public static final String URL = "https://ride-api.example:9002/"
			+ "getUnreadMessageCount?token=";

	public GetUnreadMessageCountRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	@Override
	protected String sendRequest() {
		String url = URL + mToken;
		return HttpTools.httpPostRequest(url, "");
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {
		return obj.getString("count");
	}
}
