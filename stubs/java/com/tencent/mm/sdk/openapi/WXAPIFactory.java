// Stand-in for the WeChat SDK with no WeChat client. sendReq hands the request to the app's callback activity
// <package>.wxapi.WXEntryActivity, as WeChat would; there handleIntent answers it through the activity's
// onResp: a sign-in with a fresh code, a share with success.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

public class WXAPIFactory {

	private WXAPIFactory() {
	}

	/**
	 * Both overloads ignore appId and checkSignature, which the WeChat SDK uses to register the
	 * app and to check the WeChat client's signature.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInApi(context);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInApi(context);
	}

	private static class StandInApi implements IWXAPI {

		private static final String EXTRA_REQUEST = "wxapi.stand_in.request";
		private static final String EXTRA_TRANSACTION = "wxapi.stand_in.transaction";
		private static final String EXTRA_STATE = "wxapi.stand_in.state";
		private static final String REQUEST_AUTH = "auth";
		private static final String REQUEST_MESSAGE = "message";

		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private final Context mContext;

		StandInApi(Context context) {
			mContext = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			// Always true here, unlike the WeChat SDK, which checks that the WeChat client is
			// installed.
			return true;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			final Intent intent = new Intent();
			intent.setClassName(mContext, mContext.getPackageName() + ".wxapi.WXEntryActivity");
			intent.putExtra(EXTRA_TRANSACTION, req.transaction);
			if (req instanceof SendAuth.Req) {
				intent.putExtra(EXTRA_REQUEST, REQUEST_AUTH);
				intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
			} else if (req instanceof SendMessageToWX.Req) {
				intent.putExtra(EXTRA_REQUEST, REQUEST_MESSAGE);
			} else {
				// Any other request type is refused with false, whereas the WeChat SDK passes more
				// kinds of request on to WeChat.
				return false;
			}
			if (!(mContext instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mContext.startActivity(intent);
				}
			});
			return true;
		}

		/** Turns a request that sendReq handed on into its response (errCode 0) for the handler's onResp. */
		@Override
		public boolean handleIntent(Intent intent, final IWXAPIEventHandler handler) {
			String request = intent == null ? null : intent.getStringExtra(EXTRA_REQUEST);
			final BaseResp resp;
			if (REQUEST_AUTH.equals(request)) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = UUID.randomUUID().toString().replace("-", "");
				auth.state = intent.getStringExtra(EXTRA_STATE);
				resp = auth;
			} else if (REQUEST_MESSAGE.equals(request)) {
				resp = new SendMessageToWX.Resp();
			} else {
				return false;
			}
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					handler.onResp(resp);
				}
			});
			return true;
		}
	}
}
