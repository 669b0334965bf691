/*
 * Holds launch cover data, either empty or parsed from JSON, where "effective" and "fail" become
 * effect and expired; a missing key stops parsing and is only printed.
 */
package com.talletia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchCoverModel {

	public LaunchCoverModel() {
	}

	public LaunchCoverModel(JSONObject data) {
		try {
			url = data.getString("url");
			md5 = data.getString("md5");
			effect = data.getLong("effective");
			expired = data.getLong("fail");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String url;
	public String md5;
	public long effect;
	public long expired;
}
