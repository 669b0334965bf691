/*
 * Fetches the title library with a GET request that has no token or parameters, then passes the
 * whole reply to the TitleLibModel constructor. It has no setData and needs no setup before
 * sending.
 */
package com.talletia.network.json;

import com.talletia.model.TitleLibModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTitleLibRequest extends NetworkRequestJSON {

	private static final String URL = "https://www.app-server.example:9002/titleLib";

	public GetTitleLibRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	@Override
	protected Object parseResult(JSONObject data) throws JSONException {
		TitleLibModel model = new TitleLibModel(data);
		return model;
	}

	@Override
	protected String sendRequest() {
		String response = HttpTools.httpGetRequest(URL, "");
		return response;
	}
}
