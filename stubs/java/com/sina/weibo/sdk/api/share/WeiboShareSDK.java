// Stand-in for the Weibo SDK's share with no Weibo client. A share succeeds: the sending activity gets a new
// intent, as from the Weibo client, and handleWeiboResponse answers it with errCode 0.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class WeiboShareSDK {

	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		// appKey is ignored here, whereas the Weibo SDK uses it to identify the app.
		return new StandInApi(context);
	}

	private static class StandInApi implements IWeiboShareAPI {

		private static final String EXTRA_TRANSACTION = "weibo.stand_in.transaction";

		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private final Context mContext;

		StandInApi(Context context) {
			mContext = context;
		}

		@Override
		public boolean registerApp() {
			return true;
		}

		@Override
		public boolean isWeiboAppInstalled() {
			// Always true here, unlike the Weibo SDK, which checks whether the Weibo client is
			// installed.
			return true;
		}

		/** Only an activity can be answered, since the answer comes back as its new intent. */
		@Override
		public boolean sendRequest(BaseRequest request) {
			if (!(mContext instanceof Activity)) {
				return false;
			}
			final Intent intent = new Intent(mContext, mContext.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(EXTRA_TRANSACTION, request.transaction);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mContext.startActivity(intent);
				}
			});
			return true;
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, final IWeiboHandler.Response handler) {
			if (intent == null || !intent.hasExtra(EXTRA_TRANSACTION)) {
				return false;
			}
			final BaseResponse response = new BaseResponse();
			response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					handler.onResponse(response);
				}
			});
			return true;
		}
	}
}
