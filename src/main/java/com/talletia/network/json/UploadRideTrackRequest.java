/*
 * Turns a recorded ride into a JSON body, posts it to the upload URL with the inherited token
 * appended, and returns the reply's "id" field as the result. Call setData before sendRequest,
 * since sendRequest reads the record without a null check.
 */
package com.talletia.network.json;

import com.talletia.model.RecordModel;
import com.talletia.model.TrackModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadRideTrackRequest extends NetworkRequestJSON {
	
	private final String PATH = "https://www.rideserver.example:9002/uploadRideTrack?token=";
	private RecordModel mRecord;

	public UploadRideTrackRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);

	}

	public void setData(RecordModel record) {
		mRecord = record;
	}

	@Override
	protected String sendRequest() {
		JSONObject json = new JSONObject();
		try {
			// trip_id is always sent as -1 by this request.
			json.put("trip_id", -1);
			json.put("distance", mRecord.distance);
			json.put("duration", mRecord.duration);
			json.put("desc", mRecord.description);
			json.put("title", mRecord.title);
			json.put("date_time", HttpTools.formatTime(mRecord.startTime));
			json.put("date_time2", HttpTools.formatTime(mRecord.endTime));
			json.put("max_speed", mRecord.maxSpeed);
			json.put("city", mRecord.city);
			json.put("province", mRecord.province);
			json.put("from", mRecord.from);
			// When the track is null or empty, the "track" key is left out entirely rather than
			// sent as an empty array.
			if (mRecord.track != null && mRecord.track.size() > 0) {
				JSONArray points = new JSONArray();
				for (TrackModel p : mRecord.track) {
					JSONObject point = new JSONObject();
					point.put("lon", p.lon);
					point.put("lat", p.lat);
					point.put("direction", p.direction);
					point.put("speed", p.speed);
					points.put(point);
				}
				json.put("track", points);
			}

		} catch (JSONException e) {
			// A JSONException is only printed, and whatever fields were already added are still
			// posted.
			e.printStackTrace();
		}
		// mToken is concatenated directly after "token=" in the query string.
		return HttpTools.httpPostRequest(PATH + mToken, json.toString());
	}

	@Override
	protected Object parseResult(JSONObject root) throws JSONException {
		// getString throws JSONException when the reply has no "id", and that exception propagates
		// to the caller.
		return root.getString("id");
	}
}
