/*
 * Parses a position from JSON, storing "type" as provider; a missing key stops parsing and is only
 * printed.
 */
package com.talletia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {
	public float lon;
	public float lat;
	public long timestamp;
	public int provider;
	public int accuracy;

	public LocationModel(JSONObject item) {
		try {
			// Coordinates arrive as strings, and a non-numeric one throws an uncaught
			// NumberFormatException.
			lon = Float.valueOf(item.getString("lon"));
			lat = Float.valueOf(item.getString("lat"));
			timestamp = item.getLong("time");
			provider = item.getInt("type");
			accuracy = item.getInt("accuracy");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
