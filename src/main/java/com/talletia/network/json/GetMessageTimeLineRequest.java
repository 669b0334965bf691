/*
 * Loads a page of the user's message timeline. setData stores a last id, and sendRequest posts it
 * with the token on the URL. parseResult wraps each element of the messages array in a
 * MessageModel and collects them in a MessageListModel.
 */
package com.talletia.network.json;

import com.talletia.model.MessageListModel;
import com.talletia.model.MessageModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageTimeLineRequest extends NetworkRequestJSON {

	private final String URL = "https://www.app-server.example:9002/getMessageTimeLine?token=";

	public GetMessageTimeLineRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	private int mLastId;

	public void setData(int lastId) {
		mLastId = lastId;
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("last_id", mLastId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL + mToken, jsonObject.toString());
	}

	@Override
	protected Object parseResult(JSONObject jsonObject) throws JSONException {
		MessageListModel model = new MessageListModel();
		// The list is created before the array is read. An empty messages array therefore returns
		// a model with an empty list, not a null one.
		model.messageList = new ArrayList<MessageModel>();
		JSONArray array = jsonObject.getJSONArray("messages");
		if (array != null && array.length() > 0) {
			int size = array.length();
			for (int i = 0; i < size; i++) {
				model.messageList.add(new MessageModel(array.getJSONObject(i)));
			}
		}
		return model;
	}
}
