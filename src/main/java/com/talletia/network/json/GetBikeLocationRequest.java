/*
 * Fetches a location for the token holder. sendRequest posts to the endpoint with only the token
 * in the URL and a null body. parseResult hands the whole reply to the LocationModel constructor,
 * so every field is read there.
 */
package com.talletia.network.json;

import com.talletia.model.LocationModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBikeLocationRequest extends NetworkRequestJSON {

	private final String URL = "https://www.app-server.example:9002/getBikeLocation?token=";

	public GetBikeLocationRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	@Override
	protected Object parseResult(JSONObject result) throws JSONException {
		return new LocationModel(result);
	}

	@Override
	protected String sendRequest() {
		return HttpTools.httpPostRequest(URL + mToken, null);
	}
}
