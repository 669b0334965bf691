/*
 * Fills ride achievement figures from a JSON object; the first missing required key throws, is
 * only printed, and leaves that field and every later one at its default.
 */
package com.talletia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementModel {

	public double rideMile;
	public String milestone;
	public double toNextMilestone;
	public double maxSpeed;
	public String maxSpeedDesc;
	public double aveSpeed;
	public String aveSpeedDesc;

	public AchievementModel(JSONObject item) {
		try {
			rideMile = item.getDouble("ride_mile");
			milestone = item.getString("milestone");
			toNextMilestone = item.getDouble("to_next_milestone");
			maxSpeed = item.getDouble("max_speed");
			maxSpeedDesc = item.getString("max_speed_desc");
			// optDouble yields NaN when "ave_speed" is absent.
			aveSpeed = item.optDouble("ave_speed");
			aveSpeedDesc = item.getString("ave_speed_desc");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
