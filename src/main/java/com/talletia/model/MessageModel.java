/*
 * Builds a message from JSON, copying the sender's uid, username, avatar_url and gender into a new
 * UserInfoModel and converting "addTime" through HttpTools.parseTime. A missing required key or an
 * unparsable time stops parsing and is only printed, leaving later fields at their defaults.
 */
package com.talletia.model;

import com.talletia.tools.HttpTools;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageModel {
	public int id;
	public int type;
	public UserInfoModel user;
	public long timestamp;
	public int trackId;
	public String cover;
	public String content;

	public MessageModel(JSONObject item) {
		try {
			id = item.getInt("id");
			type = item.getInt("type");
			user = new UserInfoModel();
			user.uid = item.getInt("uid");
			user.name = item.getString("username");
			user.avatar_url = item.getString("avatar_url");
			user.gender = item.getInt("gender");
			timestamp = HttpTools.parseTime(item.getString("addTime"));
			// Optional keys: track_id defaults to 0, while content and cover default to an empty
			// string.
			trackId = item.optInt("track_id");
			content = item.optString("content");
			cover = item.optString("cover");
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
