/*
 * Reads "url" as optional, empty when absent, while a missing "cities" throws JSONException to the
 * caller.
 */
package com.talletia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HotCitiesModel {
	public final String cityUrl;
	public final String hotCities;

	public HotCitiesModel(JSONObject item) throws JSONException {
		super();
		this.cityUrl = item.optString("url");
		this.hotCities = item.getString("cities");
	}
}
