/*
 * Lets the user pick a BLE watch: the connect button either asks the system to turn Bluetooth on
 * or shows ScannerFragment. When a device is picked, its address is saved as the bound device and
 * sent to TalletiaWatchConnectingService with a connect action, and then the screen hands over to
 * WatchSettingActivity. Devices without BLE support close the screen during creation.
 */
package com.talletia.Talletia;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talletia.ble.scanner.ScannerFragment;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.BleCmdTools;
import com.talletia.tools.SharedPreferencesTools;

/**
 * 手表连接设置界面
 * 
 */
@SuppressLint("NewApi")
public class WatchConnectingActivity extends BaseActivity implements
		View.OnClickListener, ScannerFragment.OnDeviceSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_connecting);
		initView();
		// Runs after setContentView, so on unsupported devices the layout is built, a toast
		// appears and finish() closes the activity.
		checkBleSupported();
	}

	private void initView() {
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_watch_connect).setOnClickListener(this);

		setTitle(R.string.title_watch_setting);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_watch_connect:
			if (!BleCmdTools.isBLEEnabled(this)) {
				showBLEDialog();
			} else {
				showBleScanningDialog();
			}
			break;

		case R.id.content_title_back_btn:
			finish();
			break;
		}
	}

	private void showBLEDialog() {
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The enable result is not handled in this class, so scanning starts only when the user
		// taps connect again with Bluetooth on.
		startActivityForResult(enableIntent, 0);
	}
	
	private void showBleScanningDialog(){
		final FragmentManager fm = getFragmentManager();
		// This activity is passed in as the listener, so a selection returns through
		// onDeviceSelected and a cancel through onDialogCanceled.
		final ScannerFragment dialog = ScannerFragment.getInstance(this, null, false);
		dialog.show(fm, "scan_fragment");
	}

	private void checkBleSupported() {
		if (!BleCmdTools.isBLESupported(this)) {
			showToast(R.string.ble_not_supported);
			finish();
		}
	}

	@Override
	public void onDeviceSelected(BluetoothDevice device, String name) {
		// The address is saved before the service starts, so the stored binding exists whatever
		// the connect attempt does.
		SharedPreferencesTools
				.saveBoundDevice(this, device.getAddress());
		Intent intent = new Intent(this, TalletiaWatchConnectingService.class);
		intent.setAction("Talletia.Action.Ble.Connect");
		intent.putExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS, device.getAddress());
		startService(intent);

		Intent settingIntent = new Intent(this, WatchSettingActivity.class);
		startActivity(settingIntent);
		// finish removes this screen, so going back from WatchSettingActivity does not return
		// here.
		finish();
	}

	/**
	 * Cancelling the scan dialog leaves this screen unchanged.
	 */
	@Override
	public void onDialogCanceled() {
		
	}
}
