/*
 * Searches stations by keyword instead of by position. Only sendRequest is overridden, posting
 * {"keyword": ...} with the token in the URL, so results go through SearchStationRequest's
 * filtering parser. setData(String) overloads the parent's three-argument setData; calling that
 * one sets fields this request never sends.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchStationByKeywordRequest extends SearchStationRequest {

	public final static String URL = "https://ride-api.example:9002/"
			+ "searchStationByKeyword?token=";

	private String mKeyword;

	public SearchStationByKeywordRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	public void setData(String keyword) {
		mKeyword = keyword;
	}

	@Override
	protected String sendRequest() {
		JSONObject data = new JSONObject();
		try {
			data.put("keyword", mKeyword);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return HttpTools.httpPostRequest(URL + mToken, data.toString());
	}
}
