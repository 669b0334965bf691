// Stand-in for the Weibo SDK's sign-in with no Weibo client: answers the app's listener with a uid kept for
// this install and a fresh token.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {

	/**
	 * A fixed thirty days, whereas with the Weibo SDK expires_in comes from Weibo's answer.
	 */
	private static final long TOKEN_LIFETIME_SECONDS = 30L * 24 * 60 * 60;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Activity mActivity;

	public SsoHandler(Activity activity, WeiboAuth auth) {
		// The WeiboAuth is ignored, so no app key, redirect URL or scope is used.
		mActivity = activity;
	}

	public void authorize(final WeiboAuthListener listener) {
		SharedPreferences preferences = mActivity.getSharedPreferences("weibo_stand_in", Context.MODE_PRIVATE);
		String uid = preferences.getString("uid", null);
		if (uid == null) {
			uid = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
			preferences.edit().putString("uid", uid).apply();
		}
		final Bundle values = new Bundle();
		values.putString("uid", uid);
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** authorize answers its listener itself, so there is nothing to take from an activity result. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
