// Stand-in for the Weibo SDK's app registration for sign-in.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	/**
	 * Every argument is ignored, unlike the Weibo SDK, which keeps them for the sign-in.
	 */
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
