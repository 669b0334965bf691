/*
 * Shows a dialog that lists the host's bonded Bluetooth devices and runs a timed LE scan, adding
 * each newly seen device and refreshing the signal strength of known ones. onCreateDialog builds
 * the list and starts the first scan. Scan callbacks arrive off the main thread and are posted
 * through mHandler before they touch the adapter, whose two lists are the only shared state.
 * mIsScanning ties startScan, stopScan, the stop timer and the result callback together, so
 * results that come in after a scan ends are dropped. Tapping a device stops the scan, dismisses
 * the dialog and reports the device to the host activity.
 */
package com.talletia.ble.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.Talletia.R;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Dialog that scans for BLE devices for a while and lists the bonded and the discovered ones. The
 * host activity implements {@link OnDeviceSelectedListener} and gets the chosen device.
 */
public class ScannerFragment extends DialogFragment {
	/**
	 * Argument keys; the UUID travels as its string form and is left out when every device is
	 * wanted.
	 */
	private static final String PARAM_UUID = "param_uuid";
	private static final String PARAM_DISCOVERABLE_REQUIRED = "discoverable_required";
	/**
	 * Scan length in milliseconds before mStopScanTask ends it.
	 */
	private static final long SCAN_DURATION = 5000;
	/** advertising data type of the flags, and the limited and general discoverable bits */
	private static final int DATA_TYPE_FLAGS = 0x01;
	private static final int FLAGS_DISCOVERABLE = 0x03;

	/**
	 * The host activity, cast in onAttach; an activity that does not implement the interface fails
	 * there with a ClassCastException.
	 */
	private OnDeviceSelectedListener mListener;
	private DeviceListAdapter mAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Bound to the looper of the thread that creates the fragment; the stop timer and the posted
	 * scan results run there.
	 */
	private final Handler mHandler = new Handler();
	private Button mScanButton;
	private UUID mUuid;
	private boolean mDiscoverableRequired;
	/**
	 * True only between a startLeScan call that returned true and the next stopScan; it blocks a
	 * second start and makes results posted after a stop be ignored.
	 */
	private boolean mIsScanning = false;

	/**
	 * Interface required to be implemented by the host activity
	 */
	public interface OnDeviceSelectedListener {
		/**
		 * Fired when the user has tapped a device in the list
		 */
		void onDeviceSelected(BluetoothDevice device, String name);

		/**
		 * Fired when the scanner dialog was canceled
		 */
		void onDialogCanceled();
	}

	/**
	 * @param uuid service that the devices must advertise, or null for all devices
	 * @param discoverableRequired list only devices that advertise themselves as discoverable
	 */
	public static ScannerFragment getInstance(Context context, UUID uuid, boolean discoverableRequired) {
		final ScannerFragment fragment = new ScannerFragment();
		final Bundle args = new Bundle();
		// A null uuid leaves the key out, which onCreate reads as scanning for every device.
		if (uuid != null) {
			args.putString(PARAM_UUID, uuid.toString());
		}
		args.putBoolean(PARAM_DISCOVERABLE_REQUIRED, discoverableRequired);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (OnDeviceSelectedListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args.containsKey(PARAM_UUID)) {
			mUuid = UUID.fromString(args.getString(PARAM_UUID));
		}
		mDiscoverableRequired = args.getBoolean(PARAM_DISCOVERABLE_REQUIRED);
		// Null on hardware without Bluetooth; addBondedDevices and startScan then return at once,
		// and the list shows only its titles and the empty row.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_device_selection, null);
		final ListView listView = (ListView) view.findViewById(android.R.id.list);
		mAdapter = new DeviceListAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final Object item = mAdapter.getItem(position);
				// Only device rows get past this check. The scan is stopped first, so the stopScan
				// that onDestroyView runs after dismiss finds nothing left to do.
				if (item instanceof ExtendedDevice) {
					stopScan();
					dismiss();
					final ExtendedDevice device = (ExtendedDevice) item;
					mListener.onDeviceSelected(device.device, device.name);
				}
			}
		});

		// This button toggles scanning; startScan and stopScan switch its label between cancel and
		// scan.
		mScanButton = (Button) view.findViewById(R.id.action_cancel);
		mScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsScanning) {
					stopScan();
				} else {
					startScan();
				}
			}
		});

		addBondedDevices();
		// Scanning starts by itself only on first creation; after a recreation the list holds the
		// bonded devices until the button is pressed.
		if (savedInstanceState == null) {
			startScan();
		}
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.scanner_title).setView(view).create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Runs on back or an outside tap; selecting a device uses dismiss, which does not cancel,
		// so the host hears either onDeviceSelected or onDialogCanceled.
		mListener.onDialogCanceled();
	}

	@Override
	public void onDestroyView() {
		// Stops the scan so the callback and the pending stop task do not outlive the list they
		// update.
		stopScan();
		super.onDestroyView();
	}

	private void addBondedDevices() {
		if (mBluetoothAdapter == null) {
			return;
		}
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			// Bonded devices start with NO_RSSI and gain a reading only if the scan later sees
			// them.
			mAdapter.mBondedDevices.add(new ExtendedDevice(device, device.getName(), ExtendedDevice.NO_RSSI));
		}
		mAdapter.notifyDataSetChanged();
	}

	private void startScan() {
		if (mBluetoothAdapter == null || mIsScanning) {
			return;
		}
		// Each scan rebuilds only the discovered list; the bonded rows stay.
		mAdapter.mDiscoveredDevices.clear();
		mAdapter.notifyDataSetChanged();
		// With a UUID, only devices advertising that service are reported. A false return leaves
		// mIsScanning false, so neither the label nor the timer is set.
		mIsScanning = mUuid != null ? mBluetoothAdapter.startLeScan(new UUID[] { mUuid }, mLeScanCallback)
				: mBluetoothAdapter.startLeScan(mLeScanCallback);
		if (mIsScanning) {
			mScanButton.setText(R.string.scanner_action_cancel);
			mHandler.postDelayed(mStopScanTask, SCAN_DURATION);
		}
	}

	private void stopScan() {
		// Cancels the timer first so a manual stop leaves no pending stop behind; when idle
		// nothing else happens.
		mHandler.removeCallbacks(mStopScanTask);
		if (mIsScanning) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mIsScanning = false;
			mScanButton.setText(R.string.scanner_action_scan);
		}
	}

	private final Runnable mStopScanTask = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			if (mDiscoverableRequired && !isDiscoverable(scanRecord)) {
				return;
			}
			// results come on a binder thread; the list is changed on the main thread
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// A result posted just before stopScan would otherwise arrive after the stop
					// and still add a row.
					if (mIsScanning) {
						mAdapter.update(device, rssi);
					}
				}
			});
		}
	};

	/**
	 * Reads the flags from the advertising data: length, type, value, repeated.
	 */
	private static boolean isDiscoverable(byte[] scanRecord) {
		int index = 0;
		// Each structure needs its length, type and first value byte inside the array, and a zero
		// length ends the data. For {3, 3, a, b, 2, 1, 4}: the first type is 3, so index moves by
		// 3 + 1 to 4; there type 1 holds 4, and 4 & 3 = 0 gives false, while a value of 6 would
		// give 2 and true. A record with no flags structure, or a null one, also gives false.
		while (scanRecord != null && index + 2 < scanRecord.length && scanRecord[index] > 0) {
			if (scanRecord[index + 1] == DATA_TYPE_FLAGS) {
				return (scanRecord[index + 2] & FLAGS_DISCOVERABLE) != 0;
			}
			index += scanRecord[index] + 1;
		}
		return false;
	}

	private static class ExtendedDevice {
		/**
		 * Marks a device with no reading; getView shows an empty RSSI field for it.
		 */
		static final int NO_RSSI = -1000;

		final BluetoothDevice device;
		final String name;
		int rssi;

		ExtendedDevice(BluetoothDevice device, String name, int rssi) {
			this.device = device;
			this.name = name;
			this.rssi = rssi;
		}
	}

	/**
	 * Rows: the bonded title and devices, then the discovered title and devices, or an empty row
	 * when nothing new was found.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private static final int TYPE_TITLE = 0;
		private static final int TYPE_ITEM = 1;
		private static final int TYPE_EMPTY = 2;

		final ArrayList<ExtendedDevice> mBondedDevices = new ArrayList<ExtendedDevice>();
		final ArrayList<ExtendedDevice> mDiscoveredDevices = new ArrayList<ExtendedDevice>();

		void update(BluetoothDevice device, int rssi) {
			// Bonded rows are searched first, so a bonded device seen by the scan updates its own
			// row instead of being listed again as discovered. Devices are matched by address.
			ExtendedDevice known = find(mBondedDevices, device);
			if (known == null) {
				known = find(mDiscoveredDevices, device);
			}
			if (known != null) {
				known.rssi = rssi;
			} else {
				mDiscoveredDevices.add(new ExtendedDevice(device, device.getName(), rssi));
			}
			notifyDataSetChanged();
		}

		private ExtendedDevice find(ArrayList<ExtendedDevice> devices, BluetoothDevice device) {
			for (ExtendedDevice known : devices) {
				if (known.device.getAddress().equals(device.getAddress())) {
					return known;
				}
			}
			return null;
		}

		@Override
		public int getCount() {
			// The bonded title and rows are counted only when there are bonded devices, then the
			// discovered title, then the discovered rows or one empty row. Two bonded and none
			// discovered: 3 + 1 + 1 = 5.
			final int bondedCount = mBondedDevices.isEmpty() ? 0 : mBondedDevices.size() + 1;
			return bondedCount + 1 + Math.max(mDiscoveredDevices.size(), 1);
		}

		@Override
		public Object getItem(int position) {
			// Titles and the empty row come back as their string resource ids. With two bonded
			// devices, position 0 is the bonded title, 1 and 2 are the devices, 3 is the
			// discovered title, and 4 is either the empty row or discovered device 0 (4 - 2 - 1 -
			// 1).
			final int bondedCount = mBondedDevices.isEmpty() ? 0 : mBondedDevices.size() + 1;
			if (bondedCount > 0) {
				if (position == 0) {
					return R.string.scanner_subtitle_bonded;
				}
				if (position < bondedCount) {
					return mBondedDevices.get(position - 1);
				}
			}
			if (position == bondedCount) {
				return R.string.scanner_subtitle__not_bonded;
			}
			if (mDiscoveredDevices.isEmpty()) {
				return R.string.scanner_empty;
			}
			return mDiscoveredDevices.get(position - bondedCount - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			final Object item = getItem(position);
			if (item instanceof ExtendedDevice) {
				return TYPE_ITEM;
			}
			// Items that are not devices are boxed resource ids, so the empty row is told apart
			// from a title by comparing with scanner_empty.
			return item.equals(R.string.scanner_empty) ? TYPE_EMPTY : TYPE_TITLE;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes ListView consult isEnabled, which keeps titles and the empty
			// row from being tapped.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) == TYPE_ITEM;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			final Object item = getItem(position);
			// ListView hands back a recycled convertView only for the same view type, so each
			// branch can reuse it without checking its layout.
			switch (getItemViewType(position)) {
			case TYPE_EMPTY:
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_ble_scanner_device_list_empty, parent, false);
				}
				break;
			case TYPE_TITLE:
				if (convertView == null) {
					// The root of the title layout is itself the TextView that takes the resource
					// id.
					convertView = inflater.inflate(R.layout.item_ble_scanner_device_list_title, parent, false);
				}
				((TextView) convertView).setText((Integer) item);
				break;
			default:
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_ble_scanner_device_list_row, parent, false);
				}
				// Unnamed devices show dfu_unknown_name; the RSSI field stays empty for NO_RSSI
				// and otherwise reads like "-60 dBm".
				final ExtendedDevice device = (ExtendedDevice) item;
				((TextView) convertView.findViewById(R.id.name)).setText(device.name != null ? device.name
						: getString(R.string.dfu_unknown_name));
				((TextView) convertView.findViewById(R.id.address)).setText(device.device.getAddress());
				((TextView) convertView.findViewById(R.id.rssi)).setText(device.rssi != ExtendedDevice.NO_RSSI
						? device.rssi + " dBm" : "");
				break;
			}
			return convertView;
		}
	}
}
