/*
 * Posts a user's name and gender from a UserInfoModel as JSON with the token appended, and returns
 * the raw response text for the base class to handle.
 */
package com.talletia.network.json;

import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadProfileRequest extends NetworkRequestJSON {
	private static final String PATH = "https://api.example:9002/uploadProfile?token=";

	// 上传的数据
	private UserInfoModel mUserinfo;

	public UploadProfileRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	public void setData(UserInfoModel userinfo) {
		mUserinfo = userinfo;		
	}

	@Override
	protected String sendRequest() {

		// 构建json数据
		JSONObject json = new JSONObject();
		try {
			json.put("name", mUserinfo.name);
			json.put("gender", mUserinfo.gender);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// httpPost请求
		return HttpTools.httpPostRequest(PATH + mToken, json.toString());
	}

	@Override
	protected Object parseResult(JSONObject data) throws JSONException {
		// Always null, so a successful upload hands the caller no data beyond the request
		// completing.
		return null;
	}

}
