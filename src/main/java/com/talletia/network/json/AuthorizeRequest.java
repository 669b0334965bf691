/*
 * Exchanges a login type, type id and token for an app login. setData stores the three values.
 * sendRequest posts them as a JSON body, and parseResult builds a LoginModel with a nested
 * UserInfoModel from the reply. setData must run before sendRequest, because sendRequest reads
 * only the stored fields.
 */
package com.talletia.network.json;

import com.talletia.model.LoginModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeRequest extends NetworkRequestJSON {

	public static final String URL = "https://www.app-server.example:9002/authorize";

	public AuthorizeRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}

	private String mType;
	private String mTypeId;

	public void setData(String type, String typeId, String token) {
		// The token goes through the inherited setToken, with null as the second argument, and
		// sendRequest later posts the inherited mToken rather than this argument.
		setToken(token, null);
		mType = type;
		mTypeId = typeId;
	}

	@Override
	protected String sendRequest() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("token", mToken);
			jsonObject.put("type", mType);
			jsonObject.put("type_id", mTypeId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(URL, jsonObject.toString());
	}

	@Override
	protected Object parseResult(JSONObject jsonObject) throws JSONException {
		// Each get call throws JSONException when its key is absent, so one missing field fails
		// the whole parse instead of leaving a default value.
		LoginModel login = new LoginModel();
		login.userinfo = new UserInfoModel();
		login.type = jsonObject.getString("type");
		login.typeId = jsonObject.getString("typeId");
		login.token = jsonObject.getString("token");
		login.userinfo.uid = jsonObject.getInt("uid");
		login.userinfo.name = jsonObject.getString("name");
		login.userinfo.avatar_url = jsonObject.getString("avatar_url");
		login.userinfo.gender = jsonObject.getInt("gender");
		return login;
	}
}
