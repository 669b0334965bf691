/*
 * Deletes one comment by id. setData stores the id, and sendRequest posts it with the token on the
 * URL. parseResult returns the id that the server echoes back, as an Integer.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteCommentRequest extends NetworkRequestJSON {

	public static final String URL = "https://www.app-server.example:9002/deleteComment?token=";

	public DeleteCommentRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	private long mId;

	/**
	 * Accepts an int, which is widened into the long field, so only ids in the int range can be
	 * sent through this method.
	 */
	public void setData(int id) {
		mId = id;
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", mId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL + mToken, jsonObject.toString());
	}

	@Override
	protected Object parseResult(JSONObject jsonObject) throws JSONException {
		return jsonObject.getInt("id");
	}
}
