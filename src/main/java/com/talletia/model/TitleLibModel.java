/*
 * Read-only pair of MD5 and URL values for a hot and a usual title library, read from a JSON
 * object.
 */
package com.talletia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TitleLibModel {
	
	private final String hotMd5;
	private final String hotUrl;
	private final String usualMd5;
	private final String usualUrl;
	
	/**
	 * Every key is required; a missing one throws JSONException to the caller, and no object is
	 * built.
	 */
	public TitleLibModel(JSONObject objSrc)
		throws JSONException
	{
		hotMd5 = objSrc.getString("hotMd5");
		hotUrl = objSrc.getString("hotUrl");
		usualMd5 = objSrc.getString("usualMd5");
		usualUrl = objSrc.getString("usualUrl");
	}

	public String getHotMd5() {
		return hotMd5;
	}

	public String getHotUrl() {
		return hotUrl;
	}

	public String getUsualMd5() {
		return usualMd5;
	}

	public String getUsualUrl() {
		return usualUrl;
	}

}
