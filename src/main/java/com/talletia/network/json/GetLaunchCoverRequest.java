/*
 * Fetches the launch cover. setData stores a size string, and sendRequest posts it as size without
 * a token. parseResult passes the whole reply to the LaunchCoverModel constructor.
 */
package com.talletia.network.json;

import com.talletia.model.LaunchCoverModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLaunchCoverRequest extends NetworkRequestJSON {

	private final String URL = "https://www.app-server.example:9002/getLaunchCover";

	public GetLaunchCoverRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	/**
	 * Sent exactly as given, since no format check is done here.
	 */
	private String size;

	public void setData(String size) {
		this.size = size;
	}

	@Override
	protected Object parseResult(JSONObject data) throws JSONException {
		LaunchCoverModel model = new LaunchCoverModel(data);
		return model;
	}

	@Override
	protected String sendRequest() {
		JSONObject json = new JSONObject();
		try {
			json.put("size", size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String response = HttpTools.httpPostRequest(URL, json.toString());
		return response;
	}
}
