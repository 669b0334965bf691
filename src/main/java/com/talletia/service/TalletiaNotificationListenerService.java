/*
 * Forwards phone calls and selected chat notifications to the rest of the app as broadcasts. A
 * PhoneStateListener, registered in onCreate and removed in onDestroy, turns a ringing call into a
 * message event titled by contact name or number, and an answered or ended call into an end event.
 * Posted notifications from two messaging packages, each gated by its own preference, are mapped
 * to event codes. Their title is read from the notification extras on API 19 and later, or on
 * older systems by inflating the content view through the handler. Both paths end in
 * sendNotificationBroadcast.
 */
package com.talletia.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.talletia.Talletia.R;
import com.talletia.tools.BleCmdTools;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;

/***
 * 
 * service for Notification Listener
 * 
 * */

@TargetApi(18)
public class TalletiaNotificationListenerService extends NotificationListenerService implements Handler.Callback {

	/**
	 * Bound to the looper of the thread that constructs the service, so handleMessage inflates
	 * RemoteViews on that thread.
	 */
	private final Handler mHandler = new Handler(this);

	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			// Checked on every state change, so switching the preference takes effect without
			// re-registering.
			if (SharedPreferencesTools.getTelMessageEnable(TalletiaNotificationListenerService.this)) {

				MyLog.d("talletia", "on call state change  " + state);

				Intent intent = null;

				if (state == TelephonyManager.CALL_STATE_RINGING) {
					intent = new Intent("Talletia.Action.Notify.Message");
					intent.setPackage(getPackageName());
					intent.putExtra("tel", incomingNumber);

					// Looks up the caller before choosing a title: the contact name, else the raw
					// number, else the unknown-number string.
					String phoneName = getContactByTelephone(incomingNumber);
					intent.putExtra("event", BleCmdTools.TALLETIA_MESSAGE_EVENT_CALL);

					if (phoneName != null) {// get name of phone in phoneBook
						intent.putExtra("title", phoneName);
					} else if (incomingNumber != null && incomingNumber.length() > 0) {
						intent.putExtra("title", incomingNumber);
					} else {
						intent.putExtra("title", getString(R.string.unknown_phone_number));
					}

					sendBroadcast(intent);

				} else if (state == TelephonyManager.CALL_STATE_IDLE || state == TelephonyManager.CALL_STATE_OFFHOOK) {

					// Answering and hanging up both send the end event, telling listeners the
					// ringing has stopped.
					intent = new Intent("Talletia.Action.Notify.Incoming.Call.End");
					sendBroadcast(intent);
				}
			}
		}
	};

	/**
	 * 获取手机的联系人
	 * @param phoneNum
	 * @return name
	 */
	private String getContactByTelephone(String phoneNum) {

		// Returns null for an empty number, no match, or a missing contacts permission.
		String name = null;
		Cursor phonesCursor = null;

		if (phoneNum == null || phoneNum.length() <= 0) {
			return name;
		}

		try {
			// Matches the stored number text exactly, so a number saved in another format, such as
			// with spaces, finds nothing.
			phonesCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
					ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[] { phoneNum }, null);
			if (phonesCursor != null) {
				// Only the first matching row's name is used when several contacts share the
				// number.
				if (phonesCursor.moveToFirst()) {
					name = phonesCursor.getString(0);
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			// no READ_CONTACTS permission
		} finally {
			// Closed in finally so the cursor is also released on the SecurityException path.
			if (phonesCursor != null) {
				phonesCursor.close();
			}
		}

		return name;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		int tFlags = PhoneStateListener.LISTEN_CALL_STATE;
		// Call-state listening lasts until onDestroy passes LISTEN_NONE for the same listener.
		tManager.listen(mPhoneStateListener, tFlags);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public void onDestroy() {
		super.onDestroy();

		TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		int tFlags = PhoneStateListener.LISTEN_NONE;
		tManager.listen(mPhoneStateListener, tFlags);

	}

	@TargetApi(19)
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {

		// Zero means no event: an unlisted package or a disabled preference stops the notification
		// here.
		int event = 0;
		if ("com.tencent.mobileqq".equals(sbn.getPackageName())) {
			if (SharedPreferencesTools.getQQMessageEnable(this)) {
				event = BleCmdTools.TALLETIA_MESSAGE_EVENT_QQ;
			}
		} else if ("com.tencent.mm".equals(sbn.getPackageName())) {

			if (SharedPreferencesTools.getWechatMessageEnable(this)) {
				event = BleCmdTools.TALLETIA_MESSAGE_EVENT_WECHAT;
			}
		}

		if (event != 0) {
			// Notification extras exist from API 19; older systems fall back to reading the title
			// view.
			if (Build.VERSION.SDK_INT >= 19) {
				Bundle bundle = sbn.getNotification().extras;
				// Notifications without a title key are skipped.
				if (bundle.containsKey("android.title")) {
					String title = bundle.getString("android.title");
					sendNotificationBroadcast(event, title);
				}
			} else {
				// The RemoteViews are handed to the handler, which inflates them and reads the
				// title.
				mHandler.obtainMessage(event, sbn.getNotification().contentView).sendToTarget();
			}
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}

	private void sendNotificationBroadcast(int event, String title) {

		// skip QQ's own "running" notification
		if (BleCmdTools.TALLETIA_MESSAGE_EVENT_QQ != event || !"“QQ”正在运行".equals(title)) {
			// Events other than TALLETIA_MESSAGE_EVENT_QQ pass whatever their title; that event
			// passes unless its title equals the skipped text.
			Intent intent = new Intent("Talletia.Action.Notify.Message");
			intent.setPackage(getPackageName());
			intent.putExtra("event", event);
			intent.putExtra("title", title);
			sendBroadcast(intent);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean handleMessage(Message msg) {
		int event = msg.what;
		String contentTitle = null;
		RemoteViews remoteViews = (RemoteViews) msg.obj;
		// Inflates the notification's content layout with no parent so the standard title view can
		// be looked up.
		View curView = remoteViews.apply(TalletiaNotificationListenerService.this, null);
		View titleView = curView.findViewById(android.R.id.title);

		// A layout without a TextView under android.R.id.title leaves contentTitle null, and
		// nothing is sent.
		if (titleView != null && titleView instanceof TextView) {
			TextView textView = (TextView) titleView;
			contentTitle = textView.getText().toString();
		}

		if (event != 0 && contentTitle != null) {
			sendNotificationBroadcast(event, contentTitle);
		}

		// Returns true so the message counts as handled.
		return true;
	}
}
