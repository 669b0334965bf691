/*
 * Deletes a photo by id. The id is held in the public mPhotoId field, set directly or through
 * setData. sendRequest posts it as photo_id with the token appended to the URL. parseResult
 * ignores the reply body and returns null.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class DeletePhotoRequest extends NetworkRequestJSON {

	public static final String URL = "https://www.app-server.example:9002/deletePhoto?token=";

	public long mPhotoId;

	public DeletePhotoRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	public void setData(long photoId) {
		mPhotoId = photoId;
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("photo_id", mPhotoId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL + mToken, jsonObject.toString());
	}

	@Override
	protected Object parseResult(JSONObject jsonObject) throws JSONException {
		return null;
	}
}
