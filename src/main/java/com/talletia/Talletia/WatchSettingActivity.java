/*
 * Screen for managing a paired watch, which binds to the watch connecting service and uses its
 * binder to show the firmware version and connection icon. A broadcast receiver updates the same
 * two views whenever the service reports a connection change. Most menu entries require a bound,
 * connected watch and otherwise start a reconnect. Notification access is checked against the
 * system's enabled notification listeners, with a dialog that sends the user to the system
 * settings screen. A firmware update check runs as a network request whose answer arrives in
 * postResult and may open an update dialog. On first use the guide is launched for a result, and
 * its return triggers the notification access prompt.
 */
package com.talletia.Talletia;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.fragment.WatchFirmwareUpdateFragment;
import com.talletia.fragment.WatchReconnectFragment;
import com.talletia.model.UpdateModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.CheckWatchUpdateRequest;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

public class WatchSettingActivity extends BaseActivity implements
		View.OnClickListener, NetworkClient {

	/**
	 * Intent action that opens the system screen for granting notification listener access.
	 */
	private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
	/**
	 * Settings.Secure key whose value lists the enabled listeners as flattened component names
	 * separated by colons.
	 */
	private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

	/**
	 * Codes 100 and 101 are matched in onActivityResult, while 102 goes with the network request
	 * and is matched in postResult.
	 */
	private static final int REQUEST_CODE_ENABLE_NOTIFICATION = 100;
	private static final int REQUEST_CODE_WATCH_GUIDE = 101;

	private static final int NETWORK_REQUEST_CODE_CHECK_WATCH_UPDATE = 102;

	private TextView mVersionView;
	private ImageView mConnectStateView;

	/**
	 * Null until the service connects and again after it disconnects, so every click handler that
	 * uses it checks for null first.
	 */
	private TalletiaWatchConnectingService.WatchConnectingBinder mBinder;

	private final ServiceConnection mBleServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (TalletiaWatchConnectingService.WatchConnectingBinder) service;
			// Sets the initial view state from the binder once bound; later changes arrive through
			// the broadcast receiver below.
			if (mBinder.isConnected()) {
				mVersionView.setText(mBinder.getDeviceVersionName());
				mConnectStateView
						.setImageResource(R.drawable.ic_watch_connect);
			} else {
				mVersionView.setText("");
				mConnectStateView
						.setImageResource(R.drawable.ic_watch_disconnect);
			}
		}
	};

	private final BroadcastReceiver mBluetoothConnectionStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// This action string must match the one in the IntentFilter registered in onCreate.
			if ("Talletia.Action.Ble.Connect.State.Change"
					.equals(action)) {
				// A missing extra defaults to false and is shown as disconnected.
				boolean connect = intent.getBooleanExtra(
						"connect", false);
				MyLog.d("talletia", "on ble state change " + connect);
				if (connect) {
					mVersionView.setText(intent
							.getCharSequenceExtra("version_name"));
					mConnectStateView
							.setImageResource(R.drawable.ic_watch_connect);
				} else {
					mVersionView.setText(" ");
					mConnectStateView
							.setImageResource(R.drawable.ic_watch_disconnect);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_setting);

		initView();

		// The receiver registration and the service binding are both undone in onDestroy;
		// BIND_AUTO_CREATE starts the service if it is not running.
		IntentFilter filter = new IntentFilter(
				"Talletia.Action.Ble.Connect.State.Change");
		registerReceiver(mBluetoothConnectionStateReceiver, filter);
		bindService(new Intent(this, TalletiaWatchConnectingService.class),
				mBleServiceConnection, BIND_AUTO_CREATE);

		if (!SharedPreferencesTools.isWatchGuideShown(this)) {
			// Started for a result so that, when the guide closes, onActivityResult can prompt for
			// notification access.
			startActivityForResult(
					new Intent(this, WatchGuideActivity.class),
					REQUEST_CODE_WATCH_GUIDE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBluetoothConnectionStateReceiver);
		unbindService(mBleServiceConnection);
	}

	private void initView() {
		setTitle(R.string.title_watch_setting);

		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_watch_setting_information)
				.setOnClickListener(this);
		findViewById(R.id.activity_watch_setting_message).setOnClickListener(
				this);
		findViewById(R.id.activity_watch_setting_unbind).setOnClickListener(
				this);
		findViewById(R.id.activity_watch_setting_update).setOnClickListener(
				this);
		findViewById(R.id.activity_watch_setting_synchronize)
				.setOnClickListener(this);
		findViewById(R.id.activity_watch_setting_style).setOnClickListener(
				this);

		mVersionView = (TextView) findViewById(R.id.activity_watch_setting_version);
		mConnectStateView = (ImageView) findViewById(R.id.activity_watch_setting_connect_state);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Information, style, synchronize and update need a connected watch: a null binder ignores
		// the click and a disconnected watch triggers reconnectWatch. The message entry needs only
		// notification access.
		switch (v.getId()) {
		case R.id.activity_watch_setting_information:
			if (mBinder == null) {
				break;
			}
			if (!mBinder.isConnected()) {
				reconnectWatch();
				break;
			}
			intent = new Intent(this, WatchUserInformationActivity.class);
			startActivity(intent);
			break;

		case R.id.activity_watch_setting_style:
			if (mBinder == null) {
				break;
			}
			if (!mBinder.isConnected()) {
				reconnectWatch();
				break;
			}
			intent = new Intent(this, WatchStyleActivity.class);
			startActivity(intent);
			break;

		case R.id.activity_watch_setting_message:
			if (isNotificationEnabled()) {
				startActivity(new Intent(this, WatchMessageActivity.class));
			} else {
				showEnableNotificationConfirmDialog(true);
			}
			break;

		case R.id.activity_watch_setting_synchronize:
			if (mBinder != null) {
				if (!mBinder.isConnected()) {
					reconnectWatch();
					break;
				}
				intent = new Intent(this, WatchSynchronizeActivity.class);
				startActivity(intent);
			}
			break;

		case R.id.activity_watch_setting_update:
			if (mBinder != null) {
				if (!mBinder.isConnected()) {
					reconnectWatch();
					break;
				}
				checkWatchUpdateByNetwork();
			}
			break;

		case R.id.activity_watch_setting_unbind:
			showUnboundConfirmDialog();
			break;

		case R.id.content_title_back_btn:
			finish();
			break;
		}
	}

	private void reconnectWatch() {
		// A non-empty saved device adds a reconnect fragment that has no container view; a null or
		// empty value opens the connecting activity with the "from" extra set to true.
		String device = SharedPreferencesTools.getBoundDevice(this);
		if (device != null && device.length() > 0) {
			Fragment fragment = new WatchReconnectFragment();
			getFragmentManager().beginTransaction().add(fragment, null)
					.commit();
		} else {
			Intent intent = new Intent(this, WatchConnectingActivity.class);
			intent.putExtra("from", true);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After returning from the settings screen, the message screen opens only if access was
		// actually granted.
		if (REQUEST_CODE_ENABLE_NOTIFICATION == requestCode) {
			if (isNotificationEnabled()) {
				startActivity(new Intent(this, WatchMessageActivity.class));
			}
		}else if(REQUEST_CODE_WATCH_GUIDE == requestCode) {
			// After the guide closes, the prompt is shown with false, so the settings screen is
			// opened without expecting a result.
			if(!isNotificationEnabled()){
				showEnableNotificationConfirmDialog(false);
			}
		}
	}

	/**
	 * Uses mBinder without a null check, so it relies on the update click having checked for a
	 * bound, connected watch. The progress dialog shown here is dismissed in postResult, and
	 * setNetworkRequest passes the running request to the base activity.
	 */
	private void checkWatchUpdateByNetwork() {
		boolean state = Tools.getConnectNetState(this);
		if (state) {
			showProgressDialog(R.string.checking_update);
			CheckWatchUpdateRequest request = new CheckWatchUpdateRequest(this,
					NETWORK_REQUEST_CODE_CHECK_WATCH_UPDATE);
			request.setData(mBinder.getDeviceVersionCode());
			request.execute();
			setNetworkRequest(request);
		} else {
			// Alert network is unavailable.
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	private boolean isNotificationEnabled() {
		final String pkgName = getPackageName();

		final String flat = Settings.Secure.getString(getContentResolver(),
				ENABLED_NOTIFICATION_LISTENERS);
		if (!TextUtils.isEmpty(flat)) {
			// For a value such as "a.b/a.b.Svc:c.d/c.d.L", the split gives two entries and the
			// result is true only if one entry's package equals this app's package.
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName
						.unflattenFromString(names[i]);
				// unflattenFromString returns null for an entry without a slash, so such entries
				// are skipped.
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void showEnableNotificationConfirmDialog(
			final boolean showNotificationOnActivityResult) {
		new AlertDialog.Builder(this)
				.setMessage(R.string.enable_notification_message)
				.setTitle(R.string.enable_notification)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// True routes the settings screen through startActivityForResult,
								// so on return onActivityResult can open the message screen.
								if (showNotificationOnActivityResult) {
									startActivityForResult(
											new Intent(
													ACTION_NOTIFICATION_LISTENER_SETTINGS),
											REQUEST_CODE_ENABLE_NOTIFICATION);
								} else {
									startActivity(new Intent(
											ACTION_NOTIFICATION_LISTENER_SETTINGS));
								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {

							}
						}).create().show();
	}

	private void showUnboundConfirmDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.message_unbound_confirm)
				.setTitle(R.string.watch_setting_unbind)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Saving an empty string makes the length check in reconnectWatch
								// fail, so later reconnects go to the connecting activity.
								SharedPreferencesTools.saveBoundDevice(
										WatchSettingActivity.this, "");

								Intent service = new Intent(
										WatchSettingActivity.this,
										TalletiaWatchConnectingService.class);
								// Sends the disconnect action to the service before this screen
								// finishes and the connecting activity opens.
								service.setAction("Talletia.Action.Ble.Disconnect");
								startService(service);

								finish();

								Intent intent = new Intent(
										WatchSettingActivity.this,
										WatchConnectingActivity.class);
								startActivity(intent);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {

							}
						}).create().show();
	}

	private void showUpdateInformationDialog(final UpdateModel update) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.new_version_publish);
		builder.setMessage(update.message);
		builder.setPositiveButton(R.string.update,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Context context = WatchSettingActivity.this;
						if (!Tools.isExternalStorageAvailable()) {
							Toast.makeText(context, R.string.sdcard_unavailable,
									Toast.LENGTH_SHORT).show();
						} else {
							Bundle args = new Bundle();
							// The server's update path is passed to the firmware update fragment
							// under the "url" key; the fragment is added only when external
							// storage is available.
							args.putString("url", update.path);
							final Fragment updateFragment = Fragment.instantiate(
									context,
									WatchFirmwareUpdateFragment.class.getName(),
									args);
							getFragmentManager().beginTransaction()
									.add(updateFragment, null).commit();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		// Dismissed before anything else so the progress dialog from checkWatchUpdateByNetwork
		// closes whatever the outcome.
		dismissProgressDialog();
		if (NETWORK_REQUEST_CODE_CHECK_WATCH_UPDATE == requestCode) {
			// Result code 0 means success, with an UpdateModel as the data; any other code is
			// passed to showError.
			if (resultCode == 0) {
				UpdateModel update = (UpdateModel) resultData;
				showUpdateInformationDialog(update);
			} else {
				showError(resultCode);
			}
		}
	}
}
