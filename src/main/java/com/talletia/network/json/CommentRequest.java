/*
 * Posts a comment on a track, optionally as a reply to another user, and reads back the comment
 * list. setData fills in the track id, reply uid and text. sendRequest posts them with the token
 * on the URL. parseResult turns the comments array into CommentModel entries and also takes the
 * total count.
 */
package com.talletia.network.json;

import com.talletia.model.CommentListModel;
import com.talletia.model.CommentModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentRequest extends NetworkRequestJSON {

	public static final String URL = "https://www.app-server.example:9002/comment?token=";

	public CommentRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	private long mTrackId;
	/**
	 * Sent as reply_uid, and it stays 0 unless setData supplies another value.
	 */
	private int mReplyUid;
	private String mContent;

	public void setData(long trackId, int replyUid, String content) {
		mTrackId = trackId;
		mReplyUid = replyUid;
		mContent = content;
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("track_id", mTrackId);
			jsonObject.put("reply_uid", mReplyUid);
			jsonObject.put("content", mContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL + mToken, jsonObject.toString());
	}

	@Override
	protected Object parseResult(JSONObject jsonObject) throws JSONException {
		JSONArray array = jsonObject.getJSONArray("comments");
		CommentListModel commentListModel = new CommentListModel();
		commentListModel.list = new ArrayList<>();
		// An empty comments array leaves an empty list rather than null. count is read either way,
		// and its absence throws JSONException.
		if (array != null && array.length() > 0) {
			int size = array.length();
			for (int i = 0; i < size; i++) {
				commentListModel.list.add(new CommentModel(array.getJSONObject(i)));
			}
		}
		commentListModel.count = jsonObject.getInt("count");
		return commentListModel;
	}
}
