/*
 * Holds one comment built from a server JSON object and carries it between components as a
 * Parcelable. The JSON constructor reads the fields one after another. The Parcel constructor must
 * read them in exactly the order writeToParcel writes them.
 */
package com.talletia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talletia.tools.HttpTools;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a track; replyUsername is set when it answers another user.
 */
public class CommentModel implements Parcelable {
	public int id;
	public int uid;
	public String username;
	public String userAvatar;
	public int gender;
	public long timestamp;
	public String content;
	public String replyUsername;

	public CommentModel(JSONObject item) {
		try {
			// id, uid, username and addTime are required: when one is missing, the exception stops
			// the reads and every field after it keeps its default, while the opt reads give an
			// empty string or 0.
			id = item.getInt("id");
			uid = item.getInt("uid");
			username = item.getString("username");
			userAvatar = item.optString("avatar_url");
			gender = item.optInt("gender");
			content = item.optString("content");
			replyUsername = item.optString("reply_username");
			// The server's time text becomes epoch milliseconds through HttpTools.parseTime; when
			// it cannot be parsed, timestamp stays 0.
			timestamp = HttpTools.parseTime(item.getString("addTime"));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private CommentModel(Parcel source) {
		// Same order as writeToParcel; changing one side without the other shifts every field that
		// follows.
		id = source.readInt();
		uid = source.readInt();
		username = source.readString();
		userAvatar = source.readString();
		gender = source.readInt();
		timestamp = source.readLong();
		content = source.readString();
		replyUsername = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(uid);
		dest.writeString(username);
		dest.writeString(userAvatar);
		dest.writeInt(gender);
		dest.writeLong(timestamp);
		dest.writeString(content);
		dest.writeString(replyUsername);
	}

	public static final Parcelable.Creator<CommentModel> CREATOR = new Parcelable.Creator<CommentModel>() {
		@Override
		public CommentModel createFromParcel(Parcel source) {
			return new CommentModel(source);
		}

		@Override
		public CommentModel[] newArray(int size) {
			return new CommentModel[size];
		}
	};
}
