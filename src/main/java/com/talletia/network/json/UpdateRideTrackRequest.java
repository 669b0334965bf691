/*
 * Sends an edit of an uploaded ride track: setData stores the track id, title and privacy,
 * sendRequest posts them as one JSON object to the endpoint with the session token appended, and
 * parseResult reads the returned id as a string.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRideTrackRequest extends NetworkRequestJSON {
	private final String PATH = "https://api.example:9002/updateRideTrack?token="; 

	// 需要上传的数据
	private long trackId;
	private String title;
	private int privacy;

    public UpdateRideTrackRequest(NetworkClient request, int requestCode) {
        super(request, requestCode);
    }

    /**
     * Must run before sendRequest, since until then trackId and privacy are 0 and title is null.
     */
    public void setData(long id, String title, int privacy) {
    	this.trackId = id;
    	this.title = title;
    	this.privacy = privacy;
    }

	@Override
	protected String sendRequest() {
		String ret = "";

		// 构建json数据
		JSONObject json = new JSONObject();
		try {
			json.put("track_id", trackId);
			json.put("title", title);
			json.put("privacy", privacy);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// httpPost发送
		ret = HttpTools.httpPostRequest(PATH + mToken, json.toString());

		return ret;
	}

	@Override
	protected Object parseResult(JSONObject data) throws JSONException {
		// 返回id
		return data.getString("id");
	}
	
}
