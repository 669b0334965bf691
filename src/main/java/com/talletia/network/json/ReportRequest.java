/*
 * Posts a report to a caller-chosen path under the API host, such as REPORT_SHARE_TRACK. Callers
 * add string pairs with addData, and sendRequest sends them as one flat JSON object, adding the
 * token only when it is set. parseResult returns null, so only the code or error text carries
 * information.
 */
package com.talletia.network.json;

import com.talletia.tools.HttpTools;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportRequest extends NetworkRequestJSON {
	
	public static final String REPORT_SHARE_TRACK = "shareTrack";
	
	private final String mPath;
	private final HashMap<String, String> mData;
	
	public ReportRequest(String path) {
		// Built with a null NetworkClient and request code 0, unlike the other requests, which
		// receive both from their caller.
		super(null, 0);
		mPath = path;
		mData = new HashMap<String, String>();
	}
	
	public void addData(String key, String val){
		// The pairs live in a HashMap: adding a key twice keeps only the later value, and keys are
		// sent in no fixed order.
		mData.put(key, val);
	}

	@Override
	protected String sendRequest() {
		Set<Map.Entry<String, String>> set = mData.entrySet();
		JSONObject object = new JSONObject();

		try {
			for (Map.Entry<String, String> entry : set) {
				object.put(entry.getKey(), entry.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "https://ride-api.example:9002/" + mPath;
		if (mToken != null && mToken.length() > 0) {
			url += "?token=" + mToken;
			return HttpTools.httpPostRequest(url, object.toString());
		} else {
			return HttpTools.httpPostRequest(url, object.toString());
		}
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {
		return null;
	}
}
