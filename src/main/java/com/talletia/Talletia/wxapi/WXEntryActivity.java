/*
 * Receives WeChat's callback intents, hands them to the WeChat SDK to parse, and closes at once
 * without showing anything. Results arrive in onResp and are passed on to the rest of the app as
 * broadcasts.
 */
package com.talletia.Talletia.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talletia.tools.AppConstants;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat calls this activity back with the answer to a login or a share; the answer goes on to
 * the app's screens as a broadcast.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXAPIFactory.createWXAPI(this, AppConstants.TALLETIA_WECHAT_APP_ID, false);
		// handleIntent parses the intent and calls back onResp on this handler.
		api.handleIntent(getIntent(), this);
		// Finishes right away, so the activity never stays on screen.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			// Only a successful login is broadcast, carrying the authorization code. A failed or
			// cancelled login sends nothing.
			if (resp.errCode == 0) {
				Intent intent = new Intent("Talletia.Action.Login.Wechat");
				intent.putExtra("code", ((SendAuth.Resp) resp).code);
				sendBroadcast(intent);
			}
		} else if (resp instanceof SendMessageToWX.Resp) {
			// A share result is always broadcast. Its transaction and errCode let the sender match
			// it and see whether it succeeded.
			Intent intent = new Intent("Talletia.Action.Share.To.Wechat.Resp");
			intent.putExtra("transaction", resp.transaction);
			intent.putExtra("errCode", resp.errCode);
			sendBroadcast(intent);
		}
	}
}
