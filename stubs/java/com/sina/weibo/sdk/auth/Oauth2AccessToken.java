// Stand-in for the Weibo SDK's access token, read from the values that a sign-in answers with.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {

	private final String mUid;
	private final String mToken;
	private final long mExpiresAt;

	private Oauth2AccessToken(String uid, String token, long expiresAt) {
		mUid = uid;
		mToken = token;
		mExpiresAt = expiresAt;
	}

	/** Reads "uid", "access_token" and "expires_in" (seconds from now). */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		long expiresIn = 0;
		try {
			expiresIn = Long.parseLong(values.getString("expires_in", "0"));
		} catch (NumberFormatException e) {
			// An unreadable lifetime leaves the token expired.
		}
		return new Oauth2AccessToken(values.getString("uid"), values.getString("access_token"),
				System.currentTimeMillis() + expiresIn * 1000);
	}

	public boolean isSessionValid() {
		return mToken != null && mToken.length() > 0 && System.currentTimeMillis() < mExpiresAt;
	}

	public String getUid() {
		return mUid;
	}

	public String getToken() {
		return mToken;
	}
}
