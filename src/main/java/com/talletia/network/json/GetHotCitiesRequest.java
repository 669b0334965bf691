/*
 * Fetches the hot-city list. sendRequest posts the md5 string from setData without a token.
 * parseResult passes the whole reply to the HotCitiesModel constructor.
 */
package com.talletia.network.json;

import com.talletia.model.HotCitiesModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetHotCitiesRequest extends NetworkRequestJSON {

	public static final String URL = "https://www.app-server.example:9002/hotCity";

	public GetHotCitiesRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	/**
	 * Null until setData runs, and put with a null value leaves the key out of the body.
	 */
	private String md5;

	public void setData(String md5) {
		this.md5 = md5;
	}

	@Override
	protected Object parseResult(JSONObject data) throws JSONException {
		HotCitiesModel model = new HotCitiesModel(data);
		return model;
	}

	@Override
	protected String sendRequest() {
		JSONObject json = new JSONObject();
		try {
			json.put("md5", md5);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String response = HttpTools.httpPostRequest(URL, json.toString());
		return response;
	}
}
