/*
 * Uploads the photo held in the inherited mPhoto to the pre-upload endpoint, appending the token
 * to the URL. Parsing and every other step are inherited unchanged from UploadPhotoRequest.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

public class PreUploadPhotoRequest extends UploadPhotoRequest {

	private final String URL = "https://ride-api.example:9002/preUploadPhoto?token=";
	
	public PreUploadPhotoRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}
	
	@Override
	protected String sendRequest() {
		String url = URL + mToken;
		return HttpTools.uploadPhoto(url, mPhoto);
	}
	
}
