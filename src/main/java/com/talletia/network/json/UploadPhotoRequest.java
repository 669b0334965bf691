/*
 * Uploads one photo described by a PhotoModel and turns the server reply into a new PhotoModel, so
 * the caller receives the server's view of the photo.
 */
package com.talletia.network.json;

import com.talletia.model.PhotoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传照片
 */
public class UploadPhotoRequest extends NetworkRequestJSON {
    private final String URL = "https://api.example:9002/uploadPhoto?token=";
    
    protected PhotoModel mPhoto;

    public UploadPhotoRequest(NetworkClient request, int requestCode) {
        super(request, requestCode);
    }

    /**
     * 设置需要上传的照片
     */
    public void setData(PhotoModel photo) {
    	mPhoto = photo;
    }

	@Override
	protected String sendRequest() {
		// 上传图片
		return HttpTools.uploadPhoto(URL + mToken, mPhoto);
	}

	@Override
	protected Object parseResult(JSONObject data) throws JSONException {
		// Builds the result from the whole response object, and mPhoto is left unchanged.
		return new PhotoModel(data);
	}
	
}
