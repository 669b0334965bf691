/*
 * Uploads a recorded ride. sendRequest flattens the RecordModel into one JSON body holding its
 * totals, times, place, privacy, an average speed derived here, every track point and the optional
 * photo ids. It posts that body with the token appended, and parseResult returns the new track id
 * as a string. setData must run first because mRecord is dereferenced directly.
 */
package com.talletia.network.json;

import com.talletia.model.RecordModel;
import com.talletia.model.TrackModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTrackRequest extends NetworkRequestJSON {
	private final String PATH = "https://api.example:9002/uploadTrack?token="; 

	// 需要上传的数据
	private RecordModel mRecord;
	private ArrayList<Long> mPhotoIds;

    public UploadTrackRequest(NetworkClient request, int requestCode) {
        super(request, requestCode);
    }

    /**
     * 设置需要上传的数据
     */
    public void setData(RecordModel record, ArrayList<Long> photoIds) {
    	mRecord = record;
    	mPhotoIds = photoIds;
    }

	@Override
	protected String sendRequest() {
	
		// 构建json数据
		JSONObject json = new JSONObject();
		try {
			// 计算平均速度 km/h
			double ave_speed = 0;
			// A duration of 0 or less keeps the average at 0 instead of dividing by zero.
			// Multiplying by 3.6 turns metres per second into km/h, so a distance of 1000 over a
			// duration of 200 gives 18.
			if (mRecord.duration > 0) {
				ave_speed = mRecord.distance * 3.6f / mRecord.duration;
			}
			
			json.put("trip_id", -1);
			json.put("distance", mRecord.distance);
			json.put("duration", mRecord.duration);
			json.put("desc", mRecord.description);
			json.put("title", mRecord.title);
			json.put("start_time", HttpTools.formatTime(mRecord.startTime));
			json.put("end_time", HttpTools.formatTime(mRecord.endTime));
			json.put("max_speed", mRecord.maxSpeed);
			json.put("ave_speed", ave_speed);
			json.put("fromCity", mRecord.city);
			json.put("province", mRecord.province);
			json.put("from", mRecord.from);
			json.put("privacy", mRecord.privacy);
			json.put("create_time", HttpTools.formatTime(mRecord.createTime));
			// up, down and calorie are always sent as 0 and are not taken from the record.
			json.put("up", 0);
			json.put("down", 0);
			json.put("calorie", 0);
			
			// 生成一个track的array
			if (mRecord.track != null && mRecord.track.size() > 0) {
				// A null or empty track list leaves out the track key. Otherwise each point
				// becomes an object with lon, lat, direction and speed, in list order.
				JSONArray jArray = new JSONArray();
				for (TrackModel m : mRecord.track) {
					JSONObject t = new JSONObject();
					t.put("lon", m.lon);
					t.put("lat", m.lat);
					t.put("direction", m.direction);
					t.put("speed", m.speed);
					jArray.put(t);
				}
				json.put("track", jArray);
			}
			
			if (mPhotoIds != null) {
				// 添加一个图片id的array
				JSONArray photos = new JSONArray();
				for (long id : mPhotoIds) {
					photos.put(id);
				}
				json.put("imgId", photos);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// httpPost发送
		return HttpTools.httpPostRequest(PATH + mToken, json.toString());
	}

	@Override
	protected Object parseResult(JSONObject data) throws JSONException {
		// 返回轨迹id
		return data.getString("id");
	}
	
}
