/*
 * Uploads an article record with optional photo references. setData must be called first, because
 * sendRequest reads mRecord without a null check. The body carries the record's title, creation
 * time, source and privacy plus the photo id list. It is posted with the token appended, and the
 * server's new article id comes back as a string.
 */
package com.talletia.network.json;

import com.talletia.model.RecordModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;
import com.talletia.tools.MyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadArticleRequest extends NetworkRequestJSON {
	private final String PATH = "https://api.example:9002/uploadArticle?token="; 

	// 需要上传的数据
	private RecordModel mRecord;
	private ArrayList<Long> mPhotoIds;

    public UploadArticleRequest(NetworkClient request, int requestCode) {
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
		String ret = "";

		// 构建json数据
		JSONObject json = new JSONObject();
		try {
			// trip_id is always sent as -1, whatever the record holds.
			json.put("trip_id", -1);
			json.put("title", mRecord.title);
			json.put("create_time", HttpTools.formatTime(mRecord.createTime));
			json.put("from", mRecord.from);
			json.put("privacy", mRecord.privacy);
			// A null list leaves imgId out entirely, while an empty list sends an empty array.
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
		MyLog.d("app", "on upload article " + json);

		// httpPost发送
		ret = HttpTools.httpPostRequest(PATH + mToken, json.toString());

		return ret;
	}

	@Override
	protected Object parseResult(JSONObject data) throws JSONException {
		// 返回文章id
		return data.getString("id");
	}
	
}
