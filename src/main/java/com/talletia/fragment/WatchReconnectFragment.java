/*
 * Shows a dialog reporting that the watch is disconnected; its reconnect button asks
 * TalletiaWatchConnectingService to reconnect to the bound device address, and its cancel button
 * dismisses it. A receiver registered on the activity from onCreate to onDestroy closes the dialog
 * once a connection-state broadcast reports connect=true. mDialog, set in onCreateDialog, is
 * shared by the button listener and the receiver.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.talletia.Talletia.R;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.SharedPreferencesTools;

public class WatchReconnectFragment extends DialogFragment {
	private AlertDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter("Talletia.Action.Ble.Connect.State.Change");
		getActivity().registerReceiver(mWatchConnectStateChangeReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// getActivity() can be null once the fragment is detached, so the receiver is removed only
		// while the activity is reachable.
		if (getActivity() != null) {
			getActivity().unregisterReceiver(mWatchConnectStateChangeReceiver);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_watch_reconnect, null);
		final ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.fragment_watch_reconnect_progress);
		Button reconnectBtn = (Button) contentView.findViewById(R.id.fragment_watch_reconnect);
		reconnectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setIndeterminate(true);
				// Disabling the button keeps repeated taps from sending more reconnect requests
				// while the spinner runs.
				v.setEnabled(false);
				mDialog.setTitle(R.string.watch_reconnecting);
				Intent serviceIntent = new Intent(activity, TalletiaWatchConnectingService.class);
				serviceIntent.setAction("Talletia.Action.Ble.Reconnect");
				serviceIntent.putExtra("com.talletia.ble.EXTRA_DEVICE_ADDRESS", SharedPreferencesTools.getBoundDevice(activity));
				activity.startService(serviceIntent);
			}
		});

		Button cancelBtn = (Button) contentView.findViewById(R.id.fragment_watch_reconnect_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		builder.setView(contentView);
		builder.setTitle(R.string.watch_unconnected);
		mDialog = builder.create();

		return mDialog;
	}

	private final BroadcastReceiver mWatchConnectStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// A missing extra counts as not connected, so only a true value closes the dialog;
			// disconnect broadcasts leave it open.
			boolean connect = intent.getBooleanExtra("connect", false);
			if (connect) {
				mDialog.dismiss();
			}
		}
	};
}
