/*
 * Uploads an avatar image file through HttpTools.uploadAvatar, with the token appended to the
 * endpoint, and returns the picture address the server reports.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAvatarRequest extends NetworkRequestJSON {
	private final String URL = "https://api.example:9002/uploadAvatar?token=";
	
	private File mFile;

    public UploadAvatarRequest(NetworkClient request, int requestCode) {
        super(request, requestCode);
    }
    
    public void setData(File file) {
    	mFile = file;
    }

	@Override
	protected String sendRequest() {
		// 上传文件
		return HttpTools.uploadAvatar(URL + mToken, mFile);
	}

	@Override
	protected Object parseResult(JSONObject data) throws JSONException {
		// getString throws JSONException when pic_url is absent from the response.
		return data.getString("pic_url");
	}

}
