/*
 * Sends an edited PhotoModel to the update endpoint with the token in the URL, letting
 * HttpTools.updatePhoto build the request body. A successful reply becomes a new PhotoModel.
 */
package com.talletia.network.json;

import com.talletia.model.PhotoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePhotoRequest extends NetworkRequestJSON {

	private final String URL = "https://ride-api.example:9002/updatePhoto?token=";
	
	private PhotoModel mPhoto;
	
	public UpdatePhotoRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	public void setData(PhotoModel photo) {
		mPhoto = photo;
	}
	
	@Override
	protected String sendRequest() {
		String url = URL + mToken;
		return HttpTools.updatePhoto(url, mPhoto);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Object parseResult(JSONObject obj) throws JSONException {

		PhotoModel model = new PhotoModel(obj);

		return model;
	}

}
