/*
 * Base for requests whose replies are JSON envelopes: subclasses build and send the request, while
 * this class parses the reply text, records the code and delegates to the subclass parser only on
 * success.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.network.NetworkRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收Json数据, 结果形如{"code":0, ...}。code 为 0 时交给子类解析,
 * 否则返回 "error" 字段的内容。
 * 
 */
public abstract class NetworkRequestJSON extends NetworkRequest {

	public NetworkRequestJSON(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	@Override
	protected final Object parseResult(String result) {
		if (result != null && result.length() > 0) {
			JSONObject obj;
			try {
				obj = new JSONObject(result);
				int code = obj.getInt("code");
				// The code is stored in mResult before branching, so mResult holds the server's
				// code even when an error string is returned.
				mResult = code;
				if (code == 0) {
					return parseResult(obj);
				}else {
					String error = obj.getString("error");
					if (error != null && error.length()> 0) {
						return error;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reached for null or empty text, unparsable JSON, a missing "code" or "error" field, an
		// empty error string, or a JSONException thrown by a subclass parser.
		return "请求失败";
	}

	protected abstract Object parseResult(JSONObject obj) throws JSONException;
}
