/*
 * Shows a launch cover image for about 2000 ms and then hands off to MainActivity, starting it
 * only when MainActivity.sRunning is false. The countdown is a MSG_FINISH message on a Handler
 * whose callback is this activity: onResume posts it, onPause removes it, and handleMessage ends
 * the screen. When the intent carries "from" = "qqhealth", the countdown is not posted on resume.
 * Instead, the stored login is compared with the QQ caller, and the QQ SDK login may run; its
 * openid and token then go to the server through OauthRequest, whose result reaches postResult. A
 * receiver registered in onCreate and removed in onDestroy redraws the cover when a cover-update
 * broadcast arrives.
 */
package com.talletia.Talletia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import com.talletia.model.LaunchCoverModel;
import com.talletia.model.LoginModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.OauthRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends BaseActivity implements NetworkClient,Handler.Callback {
	
	/**
	 * handleMessage never checks msg.what, so any message delivered to mHandler ends the activity.
	 */
	private static final int MSG_FINISH = 1;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Passing this as the callback routes every message on mHandler to handleMessage.
		mHandler = new Handler(this);
		setContentView(R.layout.activity_launcher);
		checkQQHealthLogin(getIntent());
		
		updateCover();
		
		// This registration is paired with unregisterReceiver in onDestroy.
		IntentFilter filter = new IntentFilter("Talletia.Action.Cover.Update");
		registerReceiver(mReceiver, filter);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		// A "from" extra with a value other than "qqhealth" passes this check, but
		// checkQQHealthLogin then does nothing.
		if (intent.hasExtra("from")) {
			checkQQHealthLogin(intent);
		} else {
			finish();
			startActivity(new Intent(this,MainActivity.class));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Drops the countdown so the activity does not finish while in the background; onResume
		// posts it again.
		mHandler.removeMessages(MSG_FINISH);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		String from = getIntent().getStringExtra("from");
		// For a QQ caller, the countdown starts only in checkQQHealthLogin, when the same QQ
		// account is already logged in, or the screen ends through the login flow.
		if (!"qqhealth".equals(from)) {
			mHandler.removeMessages(MSG_FINISH);
			mHandler.sendEmptyMessageDelayed(MSG_FINISH, 2000);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	private static final int NETWORK_REQUEST_CODE_OAUTH = 0;
	
	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		dismissProgressDialog();
		// resultCode 0 means success, and resultData is then cast to LoginModel; any other code
		// goes to showError.
		if (resultCode == 0) {
			LoginModel info = (LoginModel) resultData;
			SharedPreferencesTools.saveLoginInfo(this,info);
			sendBroadcast(new Intent("Talletia.Action.Login"));
			
			// Whether or not MainActivity is started, this screen finishes after saving the login.
			if (!checkApplicationRunning()) {
				startActivity(new Intent(this,MainActivity.class));
			}
			finish();
		} else {
			showError(resultCode);
		}
	}
	
	private boolean checkApplicationRunning() {
		return MainActivity.sRunning;
	}
	   
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Talletia.Action.Cover.Update".equals(intent.getAction())) {
            	updateCover();
            	// A fresh cover restarts a pending 2000 ms countdown, so the new image stays on
            	// screen for the full delay. Paused or waiting on QQ login, none is pending.
            	if (mHandler.hasMessages(MSG_FINISH)) {
            		mHandler.removeMessages(MSG_FINISH);
            		mHandler.sendEmptyMessageDelayed(MSG_FINISH, 2000);
            	}
            }
        }

    };
	
	//-----------------------qq health---------------------------
	private void checkQQHealthLogin(Intent intent) {
		String from = intent.getStringExtra("from");
		if ("qqhealth".equals(from)) {
			String openId = intent.getStringExtra("openid");
			// A uid of -1 means no stored login, so QQ login starts without asking. Otherwise a
			// dialog is shown when the stored login type is not "Tencent", or when the stored id
			// differs from the caller's openid.
			if (SharedPreferencesTools.getMyUid(this) == -1) {
				loginByQQ();
			} else {
				if (!SharedPreferencesTools.getLoginType(this).equals("Tencent")) {
					showQQLoginDialog(R.string.login_qq,R.string.login_qq_dialog_info);
				} else {
					if (!SharedPreferencesTools.getLoginTypeId(this).equals(openId)) {
						showQQLoginDialog(R.string.switch_qq,R.string.switch_qq_dialog_info);
					} else {
						// The same QQ account is already logged in, so this only runs the normal
						// 2000 ms exit.
						mHandler.removeMessages(MSG_FINISH);
						mHandler.sendEmptyMessageDelayed(MSG_FINISH, 2000);
					}
				}
			}
		}
	}
	
	private void showQQLoginDialog(int btnId,int msgId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msgId);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel closes the screen without starting MainActivity.
				finish();
			}
		});
		builder.setPositiveButton(btnId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loginByQQ();
			}
		});
		builder.create().show();
	}
	
	private void loginByQQ() {
		Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		// The result arrives in TencentListener: completion leads to the server OAuth call, and
		// cancel falls back to MainActivity.
		tencent.login(this, "get_simple_userinfo", new TencentListener());
	}
	
	private class TencentListener implements IUiListener{

		@Override
		public void onCancel() {
			if (!checkApplicationRunning()) {
				startActivity(new Intent(LauncherActivity.this,MainActivity.class));
			}
			finish();
		}

		@Override
		public void onComplete(Object response) {
			// The response must be a JSONObject holding "openid" and "access_token". If either key
			// is missing, the exception is only printed and the screen stays open.
			JSONObject data = (JSONObject) response;
			try {
				String openid = data.getString("openid");
				String token = data.getString("access_token");
				oauthByNetwork("Tencent", openid, token);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError arg0) {}
	}
	
	private void oauthByNetwork(String type,String typeId,String token) {
		// Without a connection, only a toast appears and no request is sent.
		boolean state = Tools.getConnectNetState(this);
		if (state) {
			showProgressDialog(R.string.do_login);
			OauthRequest request = new OauthRequest(this, NETWORK_REQUEST_CODE_OAUTH);
			request.setData(type,typeId,token);
			request.execute();
			setNetworkRequest(request);
		} else {
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The screen finishes first; MainActivity is started only if it is not already running.
		// Returning false marks the message as not handled by this callback.
		finish();
		if (!checkApplicationRunning()) {
			startActivity(new Intent(LauncherActivity.this,MainActivity.class));
		}
		return false;
	}
	
	private void updateCover() {
		LaunchCoverModel model = SharedPreferencesTools.getLaunchCover(this);
		long now = System.currentTimeMillis();
		// The stored cover is drawn only when its url is non-empty, now lies in [effect, expired]
		// inclusive, and the file exists and decodes. With effect 1000 and expired 5000, now 5000
		// shows it and now 5001 does not, leaving the layout's own image.
		if (model.url != null && model.url.length() > 0) {
			if (now >= model.effect && now <= model.expired) {
				File cover = Tools.getLaunchCoverFileFromUrl(this, model.url);
				if (cover != null && cover.exists()) {
					Bitmap bmp = BitmapFactory.decodeFile(cover.getAbsolutePath());
					if (bmp != null) {
						ImageView imageView = (ImageView) findViewById(R.id.actvity_launcher_cover);
						imageView.setImageBitmap(bmp);
					}
				}
			}
		}
	}
}
