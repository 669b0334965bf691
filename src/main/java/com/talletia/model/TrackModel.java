/*
 * Stores one track point's position, speed and heading, read from server JSON or passed through a
 * Parcel in a fixed field order.
 */
package com.talletia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One point of a ride's track.
 */
public class TrackModel implements Parcelable {
	public double lat;
	public double lon;
	public float speed;
	public float direction;

	public TrackModel() {
		super();
	}

	public TrackModel(JSONObject o) {
		// A missing lat or lon becomes NaN, while speed and direction fall back to 0.
		lat = o.optDouble("lat");
		lon = o.optDouble("lon");
		speed = (float) o.optDouble("speed", 0);
		direction = (float) o.optDouble("direction", 0);
	}

	private TrackModel(Parcel source) {
		// Reads in writeToParcel's order.
		lat = source.readDouble();
		lon = source.readDouble();
		speed = source.readFloat();
		direction = source.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeFloat(speed);
		dest.writeFloat(direction);
	}

	public static final Parcelable.Creator<TrackModel> CREATOR = new Parcelable.Creator<TrackModel>() {
		@Override
		public TrackModel createFromParcel(Parcel source) {
			return new TrackModel(source);
		}

		@Override
		public TrackModel[] newArray(int size) {
			return new TrackModel[size];
		}
	};
}
