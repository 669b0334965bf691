/*
 * Represents a photo tied to a record, which can be read from a database Cursor row, copied,
 * parsed from a JSON object, or sent through a Parcel. Only the copy constructor and the Parcel
 * path fill lat and lon; the Cursor and JSON paths leave them 0.
 */
package com.talletia.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.talletia.db.Constants;
import com.talletia.tools.HttpTools;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoModel implements Parcelable {
	public int _id;
	/**
	 * -1 remains when no source supplies an id.
	 */
	public int id = -1;
	public String path;
	public String description;
	public long recordId;
	public long timestamp;
	public int status;
	public double lat;
	public double lon;

	public PhotoModel() {
		super();
	}

	/**
	 * The cursor must already sit on a row laid out as the Constants.Photo.PhotoColumns indexes
	 * expect.
	 */
	public PhotoModel(Cursor source) {
		_id = source.getInt(Constants.Photo.PhotoColumns._ID_INDEX);
		id = source.getInt(Constants.Photo.PhotoColumns.ID_INDEX);
		recordId = source.getLong(Constants.Photo.PhotoColumns.RECORD_ID_INDEX);
		path = source.getString(Constants.Photo.PhotoColumns.URL_INDEX);
		description = source.getString(Constants.Photo.PhotoColumns.DESCRIPTION_INDEX);
		timestamp = source.getLong(Constants.Photo.PhotoColumns.TIMESTAMP_INDEX);
		status = source.getInt(Constants.Photo.PhotoColumns.STATUS_INDEX);
	}

	public PhotoModel(PhotoModel photo) {
		super();
		this._id = photo._id;
		this.id = photo.id;
		this.recordId = photo.recordId;
		this.path = photo.path;
		this.description = photo.description;
		this.timestamp = photo.timestamp;
		this.status = photo.status;
		this.lat = photo.lat;
		this.lon = photo.lon;
	}

	public PhotoModel(JSONObject photo) {
		super();
		try {
			// id is required; if it is absent, the exception skips every later field.
			id = photo.getInt("id");
			path = photo.optString("url");
			recordId = photo.optLong("track_id");
			description = photo.optString("desc");
			String tmp = photo.optString("date_time");
			// optString gives an empty string for a missing key, so the parse runs only for a real
			// value; a ParseException leaves timestamp 0.
			if (tmp != null && tmp.length() > 0) {
				timestamp = HttpTools.parseTime(tmp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overloads rather than overrides Object.equals, so it is used only when the argument's static
	 * type is PhotoModel. It compares timestamp, position, description and path, handles null
	 * fields on this side, and ignores _id, id, recordId and status.
	 */
	public boolean equals(PhotoModel other) {
		return timestamp == other.timestamp && lat == other.lat && lon == other.lon
				&& (description == other.description || (description != null && description
						.equals(other.description)))
				&& (path == other.path || (path != null && path
						.equals(other.path)));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the reads in createFromParcel exactly.
		dest.writeInt(_id);
		dest.writeInt(id);
		dest.writeLong(recordId);
		dest.writeString(path);
		dest.writeString(description);
		dest.writeLong(timestamp);
		dest.writeInt(status);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
	}

	public static final Parcelable.Creator<PhotoModel> CREATOR = new Creator<PhotoModel>() {

		@Override
		public PhotoModel createFromParcel(Parcel source) {
			PhotoModel model = new PhotoModel();
			model._id = source.readInt();
			model.id = source.readInt();
			model.recordId = source.readLong();
			model.path = source.readString();
			model.description = source.readString();
			model.timestamp = source.readLong();
			model.status = source.readInt();
			model.lat = source.readDouble();
			model.lon = source.readDouble();
			return model;
		}

		@Override
		public PhotoModel[] newArray(int size) {
			return new PhotoModel[size];
		}
	};
}
