/*
 * Asks the server whether a newer app build exists. setData stores the current version code, and
 * sendRequest posts it as version_code without a token. parseResult copies the reply's message and
 * path strings into an UpdateModel.
 */
package com.talletia.network.json;

import com.talletia.model.UpdateModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateRequest extends NetworkRequestJSON {

	public static final String URL = "https://www.app-server.example:9002/checkUpdate";

	public CheckUpdateRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	/**
	 * Stays 0 if setData is never called, and 0 is then posted as it is.
	 */
	private int mVersionCode;

	public void setData(int versionCode) {
		mVersionCode = versionCode;
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("version_code", mVersionCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL, jsonObject.toString());
	}

	@Override
	protected Object parseResult(JSONObject jsonObject) throws JSONException {
		UpdateModel model = new UpdateModel();
		model.message = jsonObject.getString("message");
		model.path = jsonObject.getString("path");
		return model;
	}
}
