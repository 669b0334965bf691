/*
 * Loads a page of the ride-track timeline. setData must run before sending; sendRequest posts
 * filter type, last id, page, uid and city, adding the token as a query parameter only when one is
 * set. parseResult builds RecordModel entries. When the reply also carries topics, it wraps both
 * lists in a TrackListModel, so callers receive either an ArrayList<RecordModel> or a
 * TrackListModel.
 */
package com.talletia.network.json;

import com.talletia.model.RecordModel;
import com.talletia.model.TopicModel;
import com.talletia.model.TrackListModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTrackListRequest extends NetworkRequestJSON {

	private static final String PATH = "https://ride-api.example:9002/getRideTracksTimeLine";// 骑行动态

	private int mType = 0;
	private String mCity;

	private long mLastId = 0;
	private int mUid;
	private int mPage;

	public GetTrackListRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	public void setData(int uid, int type, int page, long lastId, String city) {
		mUid = uid;
		mType = type;
		mPage = page;
		mLastId = lastId;
		mCity = city;
	}

	@Override
	protected String sendRequest() {
		JSONObject object = new JSONObject();

		try {
			object.put("filter_type", mType);
			object.put("last_id", mLastId);
			object.put("page", mPage);
			object.put("uid", mUid);
			object.put("city", mCity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = PATH;
		if (mToken != null && mToken.length() > 0) {
			url += "?token=" + mToken;
			return HttpTools.httpPostRequest(url, object.toString());
		} else {
			return HttpTools.httpPostRequest(url, object.toString());
		}
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {
		
		// getJSONArray throws when "tracks" is absent, and NetworkRequestJSON turns that
		// JSONException into its generic failure message.
		JSONArray array = obj.getJSONArray("tracks");

		ArrayList<RecordModel> list = new ArrayList<RecordModel>();
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				RecordModel model = new RecordModel(item);
				// Each record is tagged with this request's filter type after construction, which
				// replaces any type value the RecordModel constructor assigned.
				model.type = mType;
				list.add(model);
			}
		}
		JSONArray topics = obj.optJSONArray("topics");
		// Topics are optional: when the array is missing or empty, the plain record list is
		// returned instead of a TrackListModel.
		if (topics != null && topics.length() > 0) {
			ArrayList<TopicModel> topicList = new ArrayList<TopicModel>();
			for (int i = 0; i < topics.length(); ++i) {
				JSONObject item = topics.getJSONObject(i);
				TopicModel model = new TopicModel();
				model.cover = item.getString("cover");
				model.url = item.getString("url");
				model.title = item.optString("title");
				topicList.add(model);

			}
			TrackListModel model = new TrackListModel();
			model.tracks = list;
			model.topics = topicList;

			return model;
		}
		return list;
	}
}
