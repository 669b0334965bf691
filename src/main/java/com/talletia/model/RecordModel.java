/*
 * Holds one recorded route with its stats, author, photos, likes, comments and GPS points, filled
 * from one of three sources: a server JSON object, a database cursor row, or a Parcel.
 * writeToParcel and CREATOR must handle the fields in the same order, because the Parcel stores
 * only values and no field names. The JSON and cursor constructors fill different subsets of
 * fields. After JSON parsing, type and status stay 0 and _id stays -1; only the cursor and Parcel
 * paths set _id.
 */
package com.talletia.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.talletia.db.Constants;
import com.talletia.tools.HttpTools;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordModel implements Parcelable{
	// db _id
	public int _id = -1;

	public long id;
	/**
	 * Defaults to -1, but the JSON constructor's optInt replaces it with 0 when trip_id is absent.
	 */
	public int tripId = -1;
	public int visitCount;
	public int likeCount;
	public int commentCount;
	public String title;
	public String description;
	public long startTime;
	public long endTime;
	public long createTime;
	public String cover;
	public int distance;
	public int duration;
	public double maxSpeed;
	public int calorie;
	public String city;
	public ArrayList<CommentModel> commentList;
	public UserInfoModel user;

	public ArrayList<PhotoModel> photoList;
	public ArrayList<TrackModel> track;
	/**
	 * Taken from the JSON flag, or set true by the cursor constructor when the stored track array
	 * has at least one point.
	 */
	public boolean hasTracks;
	public ArrayList<UserInfoModel> likeList;
	public int likeState;

	public int favoriteState;

	public int type;
	public int status;
	/**
	 * JSON gives display_order, or 0 if it is absent; cursor rows copy the server id here.
	 */
	public long displayOrder;
	/**
	 * The JSON constructor uses -1 when the from key is missing.
	 */
	public int from;
	public String province;

	public int privacy;

	public RecordModel() {}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the layout createFromParcel reads back, so adding or moving a field
		// needs the same change in both methods.
		dest.writeInt(_id);
		dest.writeLong(id);
		dest.writeInt(tripId);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(cover);
		dest.writeString(city);
		dest.writeString(province);
		dest.writeInt(distance);
		dest.writeInt(duration);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeDouble(maxSpeed);
		dest.writeInt(visitCount);
		dest.writeInt(likeCount);
		dest.writeInt(commentCount);
		dest.writeInt(likeState);
		dest.writeInt(favoriteState);
		// A null user or null list is written as null and comes back as null from readParcelable
		// or readArrayList.
		dest.writeParcelable(user, 0);
		dest.writeList(photoList);
		dest.writeList(track);
		dest.writeList(likeList);
		dest.writeInt(type);
		dest.writeInt(status);
		dest.writeLong(displayOrder);
		dest.writeInt(from);
		dest.writeInt(privacy);
		dest.writeLong(createTime);
		// Written as the text true or false and parsed back with Boolean.valueOf, so the value
		// round-trips exactly.
		dest.writeString(Boolean.toString(hasTracks));
		dest.writeInt(calorie);
		dest.writeList(commentList);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<RecordModel> CREATOR = new Creator<RecordModel>() {

		@Override
		public RecordModel createFromParcel(Parcel source) {
			RecordModel rm = new RecordModel();
			rm._id = source.readInt();
			rm.id = source.readLong();
			rm.tripId = source.readInt();
			rm.title = source.readString();
			rm.description = source.readString();
			rm.cover = source.readString();
			rm.city = source.readString();
			rm.province = source.readString();
			rm.distance = source.readInt();
			rm.duration = source.readInt();
			rm.startTime = source.readLong();
			rm.endTime = source.readLong();
			rm.maxSpeed = source.readDouble();
			rm.visitCount = source.readInt();
			rm.likeCount = source.readInt();
			rm.commentCount = source.readInt();
			rm.likeState = source.readInt();
			rm.favoriteState = source.readInt();
			// Each element type's class loader lets the Parcel rebuild the nested model objects.
			rm.user = source.readParcelable(UserInfoModel.class.getClassLoader());
			rm.photoList = source.readArrayList(PhotoModel.class.getClassLoader());
			rm.track = source.readArrayList(TrackModel.class.getClassLoader());
			rm.likeList = source.readArrayList(UserInfoModel.class.getClassLoader());
			rm.type = source.readInt();
			rm.status = source.readInt();
			rm.displayOrder = source.readLong();
			rm.from = source.readInt();
			rm.privacy = source.readInt();
			rm.createTime = source.readLong();
			rm.hasTracks = Boolean.valueOf(source.readString());
			rm.calorie = source.readInt();
			rm.commentList = source.readArrayList(CommentModel.class.getClassLoader());
			return rm;
		}

		@Override
		public RecordModel[] newArray(int size) {
			return new RecordModel[size];
		}
	};

	/**
	 * Each get call needs its key to be present. A missing required key throws JSONException,
	 * which is caught at the end, so parsing stops there and the remaining fields keep their
	 * defaults. The opt calls fall back instead: 0 for ints and longs, false for booleans, and NaN
	 * for max_speed.
	 */
	public RecordModel(JSONObject obj) {
		try {
			id = obj.getLong("id");
			tripId = obj.optInt("trip_id");
			title = obj.getString("title");
			description = obj.getString("desc");
			distance = obj.getInt("distance");
			duration = obj.getInt("duration");
			maxSpeed = obj.optDouble("max_speed");

			// Each time string is parsed only when it is non-empty; otherwise the field stays 0. A
			// ParseException from HttpTools also ends parsing early.
			String timeStr = obj.optString("date_time");
			if (timeStr != null && timeStr.length() > 0) {
				startTime = HttpTools.parseTime(timeStr);
			}

			timeStr = obj.optString("end_time");
			if (timeStr != null && timeStr.length() > 0) {
				endTime = HttpTools.parseTime(timeStr);
			}
			timeStr = obj.optString("create_time");
			if (timeStr != null && timeStr.length() > 0) {
				createTime = HttpTools.parseTime(timeStr);
			}

			cover = obj.getString("cover_image");
			city = obj.getString("city");

			// The author's details arrive as flat top-level keys and are grouped here into a new
			// UserInfoModel.
			user = new UserInfoModel();
			user.uid = obj.getInt("uid");
			user.name = obj.getString("username");
			user.avatar_url = obj.getString("avatar_url");
			user.gender = obj.getInt("gender");
			likeCount = obj.getInt("like_count");
			likeState = obj.optInt("like_state");
			commentCount = obj.optInt("comment_count");
			visitCount = obj.getInt("visit_count");

			favoriteState = obj.optInt("is_favorited");
			from = obj.optInt("from", -1);
			calorie = obj.optInt("calorie");
			hasTracks = obj.optBoolean("hasTracks");
			privacy = obj.getInt("privacy");
			displayOrder = obj.optLong("display_order");

			// The track, photo and like lists are created before their arrays are read, so once
			// parsing reaches them they are empty rather than null when the arrays are missing.
			track = new ArrayList<TrackModel>();
			JSONArray pathArr = obj.optJSONArray("tracks");
			if (pathArr != null && pathArr.length() > 0) {
				for (int i = 0; i < pathArr.length(); i++) {
					JSONObject pathObj = pathArr.getJSONObject(i);
					TrackModel tm = new TrackModel();
					tm.lat = pathObj.getDouble("lat");
					tm.lon = pathObj.getDouble("lon");
					track.add(tm);
				}
			}
			
			photoList = new ArrayList<PhotoModel>();
			JSONArray photoArray = obj.optJSONArray("photos");
			if(photoArray != null && photoArray.length() > 0)
			{
				for(int i = 0;i < photoArray.length();i++)
				{
					JSONObject photoObject = photoArray.getJSONObject(i);
					PhotoModel photo = new PhotoModel(photoObject);
					photoList.add(photo);
				}
			}
			
			likeList = new ArrayList<UserInfoModel>();
			JSONArray likeArray = obj.optJSONArray("like");
			if (likeArray != null && likeArray.length() > 0) {
				for (int i = 0; i < likeArray.length(); i++) {
					JSONObject likeObject = likeArray.getJSONObject(i);
					// A separate local UserInfoModel is built for each liker; gender is 1 when
					// that key is absent.
					UserInfoModel user = new UserInfoModel();
					user.uid = likeObject.getInt("uid");
					user.name = likeObject.getString("username");
					user.avatar_url = likeObject.getString("avatar_url");
					user.gender = likeObject.optInt("gender",1);
					likeList.add(user);
				}
			}
			
			// Unlike the other lists, commentList is created only when at least one comment
			// exists, so it stays null for a missing or empty array.
			JSONArray commentsArrys = obj.optJSONArray("comments");
			if(commentsArrys != null && commentsArrys.length() > 0)
			{
				final int len = commentsArrys.length();
				commentList = new ArrayList<CommentModel>();
				for(int i = 0;i < len;i++)
				{
					JSONObject commentObj = commentsArrys.getJSONObject(i);
					commentList.add(new CommentModel(commentObj));
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Expects the cursor to be positioned on a row whose columns match the TrackColumns index
	 * constants.
	 */
	public RecordModel(Cursor c) {
		_id = c.getInt(Constants.Track.TrackColumns._ID_INDEX);
		id = c.getLong(Constants.Track.TrackColumns.ID_INDEX);
		visitCount = c.getInt(Constants.Track.TrackColumns.VISIT_COUNT_INDEX);
		likeCount = c.getInt(Constants.Track.TrackColumns.LIKE_COUNT_INDEX);
		commentCount = c.getInt(Constants.Track.TrackColumns.COMMENT_COUNT_INDEX);
		title = c.getString(Constants.Track.TrackColumns.TITLE_INDEX);
		description = c.getString(Constants.Track.TrackColumns.DESCRIPTION_INDEX);
		startTime = c.getLong(Constants.Track.TrackColumns.TIMESTAMP_INDEX);
		endTime = c.getLong(Constants.Track.TrackColumns.TIMESTAMP2_INDEX);
		createTime = c.getLong(Constants.Track.TrackColumns.CREATE_TIME_INDEX);
		cover = c.getString(Constants.Track.TrackColumns.COVER_INDEX);
		distance = c.getInt(Constants.Track.TrackColumns.DISTANCE_INDEX);
		duration = c.getInt(Constants.Track.TrackColumns.DURATION_INDEX);
		// The column is read as a float and widened to double.
		maxSpeed = c.getFloat(Constants.Track.TrackColumns.MAX_SPEED_INDEX);
		city = c.getString(Constants.Track.TrackColumns.CITY_INDEX);
		type = c.getInt(Constants.Track.TrackColumns.TYPE_INDEX);
		status = c.getInt(Constants.Track.TrackColumns.STATUS_INDEX);
		from = c.getInt(Constants.Track.TrackColumns.DATA_FROM_INDEX);
		privacy = c.getInt(Constants.Track.TrackColumns.PRIVACY_INDEX);
		// The row supplies no separate ordering value, so displayOrder takes the server id.
		displayOrder = id;
		user = new UserInfoModel();
		user.uid = c.getInt(Constants.Track.TrackColumns.UID_INDEX);
		user.name = c.getString(Constants.Track.TrackColumns.USERNAME_INDEX);
		user.avatar_url = c.getString(Constants.Track.TrackColumns.USER_AVATAR_INDEX);

		track = new ArrayList<TrackModel>();
		try {
			// The TRACK column holds a JSON array of objects with lon and lat. Malformed text is
			// caught below, which leaves track empty and hasTracks false.
			JSONArray pathArr = new JSONArray(c.getString(Constants.Track.TrackColumns.TRACK_INDEX));
			if (pathArr != null && pathArr.length() > 0) {
				for (int i = 0; i < pathArr.length(); i++) {
					JSONObject pathObj = pathArr.getJSONObject(i);
					TrackModel tm = new TrackModel();
					tm.lon = pathObj.getDouble("lon");
					tm.lat = pathObj.getDouble("lat");
					track.add(tm);
				}
				// Set only after every point has been added; a parse error part way through leaves
				// it false.
				hasTracks = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
