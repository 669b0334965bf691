// Stand-in for the QQ SDK: sign-in and Qzone share with no QQ client. A sign-in answers the app's listener
// with an openid kept for this install and a fresh access token; a share reports success.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mAppId;

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		SharedPreferences preferences = activity.getSharedPreferences("tencent_stand_in", Context.MODE_PRIVATE);
		// The openid is made and kept here per app id, whereas QQ's servers would issue it.
		String openId = preferences.getString(mAppId, null);
		if (openId == null) {
			openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			preferences.edit().putString(mAppId, openId).apply();
		}
		final JSONObject response = new JSONObject();
		try {
			response.put("openid", openId);
			response.put("access_token", UUID.randomUUID().toString().replace("-", ""));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
		return 0;
	}

	public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
		// params are ignored and success is always reported, whereas the QQ SDK shares them to
		// Qzone.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(new JSONObject());
			}
		});
	}

	/** Results are answered straight to the listeners, so there is nothing to take from an activity result. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
