/*
 * Keeps a Bluetooth LE link to the bound watch, forwards phone events and ride commands to it, and
 * turns its notifications into app broadcasts. Start actions and the adapter-state receiver open
 * or drop the link. GATT callbacks then run a fixed chain: discover services, enable notifications
 * on the firmware-update control point, enable them on the watch characteristic, read the version
 * descriptor, then send date and time, which ends in notifyConnected. Outgoing commands are posted
 * to a background handler thread. That thread splits each command into indexed packets and blocks
 * on mLock until the write callback, a disconnect or a timeout wakes it. The binder only posts
 * messages, so callers never block.
 */
package com.talletia.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.talletia.Talletia.R;
import com.talletia.Talletia.WatchSettingActivity;
import com.talletia.ble.dfu.DfuBaseService;
import com.talletia.model.RecordModel;
import com.talletia.tools.BleCmdTools;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Both handlers share handleMessage: messages sent to mBleSendingHandler run on the "ble" thread,
 * where blocking waits are allowed, and messages sent to mMainHandler (toast, disconnect timeout)
 * run on the main looper.
 */
@TargetApi(18)
public class TalletiaWatchConnectingService extends Service implements Handler.Callback {
	
	/** 发送cookee指令 */
	private static final int BLE_MSG_SEND_CMD = 0;
	/** 同步自行车历史骑行数据 */
	private static final int BLE_MSG_SYNCHRONIZE_DONE = 1;
	/** 显示toast */
	private static final int BLE_MSG_SHOW_TOAST = 2;
	/** 开始固件升级 */
	private static final int BLE_MSG_START_DFU = 3;
	/** 断开连接  */
	private static final int BLE_MSG_DISCONNECT = 4;
	/** 重新连接 */
	private static final int BLE_MSG_RECONNECT = 5;
	/** 搜索服务超时 */
	private static final int BLE_MSG_DISCOVER_TIMEOUT = 6;
	/** 断开连接超时 */
	private static final int BLE_MSG_DISCONNECT_TIMEOUT = 7;
	
	public static final String EXTRA_DEVICE_NAME = "com.talletia.ble.EXTRA_DEVICE_NAME";
	
	/**
	 * Read by the Connect action, which is also what TalletiaReceiver sends when the adapter turns
	 * on.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "com.talletia.ble.EXTRA_DEVICE_ADDRESS";
	
	public static final UUID TALLETIA_WATCH_SERVICE_UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");
	
	/**
	 * The one characteristic used both for writing commands in packets and for receiving
	 * notifications from the watch.
	 */
	private static final UUID TALLETIA_WATCH_CHARACTERISTIC_UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Written with ENABLE_NOTIFICATION_VALUE on both the watch characteristic and the
	 * firmware-update control point.
	 */
	private static final UUID TALLETIA_WATCH_NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Read once notifications are on; the first 7 bytes are settings and the rest is the version
	 * name.
	 */
	private static final UUID TALLETIA_WATCH_VERSION_DESCRIPTOR_UUID = UUID.fromString("0000FFF3-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Optional; when the watch lacks it, date and time go out as a normal command instead.
	 */
	private static final UUID TALLETIA_WATCH_DATETIME_DESCRIPTOR_UUID = UUID.fromString("0000FFF4-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Payload bytes per write; one index byte is added in front. For example, a 45-byte command
	 * goes out as 19, 19 and 7 bytes, that is writes of 20, 20 and 8.
	 */
	private static final int MAX_PACKET_BYTES = 19;
	
	/**
	 * Handler on mHandlerThread; its handleMessage may block in mLock.wait(), which keeps the wait
	 * off the main thread.
	 */
	private Handler mBleSendingHandler;
	private HandlerThread mHandlerThread;
	
	/**
	 * Runs on the main looper so the disconnect timeout can still fire while the sending thread is
	 * blocked.
	 */
	private Handler mMainHandler;
	
	/**
	 * History-sync state: set by the sync-start frame, filled by data frames, and checked in
	 * BLE_MSG_SYNCHRONIZE_DONE.
	 */
	private boolean mIsSynchronizingCyclingData;
	private int mSynchronizeCyclingDataLength = 0;
	private ByteArrayBuffer mSynchronizeCyclingData = null;
	/**
	 * Monitor for the single outstanding GATT operation; the sending thread waits on it and
	 * onCharacteristicWrite, the disconnect callback and BLE_MSG_DISCONNECT_TIMEOUT wake it.
	 */
	private final Object mLock = new Object();
	
	/**
	 * Loaded from preferences in onCreate and replaced by a Connect extra; used for reconnecting
	 * and for the firmware update.
	 */
	private String mDeviceAddress;
	
	private BluetoothGatt mBluetoothGatt;
	
	/**
	 * True only once the whole setup chain reaches notifyConnected; gates binder commands and
	 * stops packet loops mid-command.
	 */
	private boolean mConnected;
	
	private BluetoothGattCharacteristic mTalletiaGattCharacteristic;
	
	private final WatchConnectingBinder mBinder = new WatchConnectingBinder();
	
	/**
	 * Cleared in onDestroy; a sending thread that wakes after that returns without touching the
	 * GATT, and the disconnect callback then closes it instead.
	 */
	private boolean mServiceRunning = true;
	
	/**
	 * Allows one automatic retry: the first connect error sets it and reconnects, and later errors
	 * only show a toast. Only the Connect and Reconnect actions reset it.
	 */
	private boolean mReconnect;
	
	/**
	 * These values come from the version descriptor; updateUserInfo and updateWatchStyle overwrite
	 * some of them locally.
	 */
	private int mDeviceVersionCode;
	private String mDeviceVersionName;
	private int mBicycleWatchStyleIndex;
	private int mBicycleSizeIndex;
	private int mUserHeight;
	private int mUserWeight;
	private int mUserBirth;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		IntentFilter filter = new IntentFilter();
		// Registered for the service's lifetime and unregistered in onDestroy.
		filter.addAction("Talletia.Action.Notify.Message");
		filter.addAction("Talletia.Action.Notify.Incoming.Call.End");
		registerReceiver(mReceiver, filter);
		
		mHandlerThread = new HandlerThread("ble");
		mHandlerThread.start();
		mBleSendingHandler = new Handler(mHandlerThread.getLooper(), this);
		mMainHandler = new Handler(this);
		
		// Preloading the bound address lets a Reconnect action work without a Connect extra.
		mDeviceAddress = SharedPreferencesTools.getBoundDevice(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending discovery timeout would otherwise call handleConnectError and post a reconnect
		// after destruction.
		mBleSendingHandler.removeMessages(BLE_MSG_DISCOVER_TIMEOUT);
		
		super.onDestroy();
		mHandlerThread.quit();
		unregisterReceiver(mReceiver);
		
		// The disconnect callback closes the GATT only when mServiceRunning is already false, so
		// the order of these steps matters.
		disconnectBluetoothGatt();
		
		mServiceRunning = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("Talletia.Action.Ble.Connect".equals(action)) {
				// A repeated Connect while a GATT object exists is ignored.
				if (mBluetoothGatt == null) {
					mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
					if (mDeviceAddress != null && mDeviceAddress.length() > 0) {
						BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
						BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
						BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
					
						mReconnect = false;
						// autoConnect is true, so the connection completes whenever the watch
						// comes in range.
						mBluetoothGatt = bluetoothDevice.connectGatt(this, true, mGattCallback);
					}else {
						// Without an address there is nothing to connect to, so the service ends.
						stopSelf();
					}
				}
			}else if ("Talletia.Action.Ble.Disconnect".equals(action)) {
				// Handled on the sending thread because the disconnect waits on mLock.
				mBleSendingHandler.obtainMessage(BLE_MSG_DISCONNECT).sendToTarget();
			}else if ("Talletia.Action.Ble.Reconnect".equals(action)) {
				// Dropping a pending discovery timeout prevents a second, overlapping reconnect;
				// clearing mReconnect restores the one automatic retry.
				mBleSendingHandler.removeMessages(BLE_MSG_DISCOVER_TIMEOUT);
				mReconnect = false;
				mBleSendingHandler.obtainMessage(BLE_MSG_RECONNECT).sendToTarget();
			}else if ("Talletia.Action.Ble.DFU.Connect".equals(action) && intent.hasExtra("url")) {
				//固件升级
				mBleSendingHandler.obtainMessage(BLE_MSG_START_DFU, intent.getStringExtra("url")).sendToTarget();
			}else if ("Talletia.Action.Ble.Synchronize".equals(action)) {
				//同步历史骑行数据
				mBinder.requestSynchronizeCyclingData();
			}
		}
		// If the process is killed, the last intent is delivered again, which repeats its action.
		return Service.START_REDELIVER_INTENT;
	}
	
	public void disconnectBluetoothGatt() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Which thread runs a case depends on the handler it was sent to; only toast and
		// disconnect-timeout messages use mMainHandler.
		switch (msg.what) {
		case BLE_MSG_SEND_CMD:
			byte[] bytes = (byte[]) msg.obj;
			// Ceiling division: 45 bytes gives (45 + 18) / 19 = 3 packets.
			int count = (bytes.length + MAX_PACKET_BYTES - 1) / MAX_PACKET_BYTES;
			for (int index = 0; index < count; index ++) {
				// Checked before every packet, so a disconnect stops a command part-way and the
				// rest is not sent.
				if (!mConnected) break;
				int packageLength;
				if (index < count - 1) {
					packageLength = MAX_PACKET_BYTES;
				}else {
					// The last packet takes the remainder: 45 - 2 * 19 = 7.
					packageLength = bytes.length - index * MAX_PACKET_BYTES;
				}
				byte[] talletiaBytesData = new byte[packageLength + 1];
				// Byte 0 holds the 1-based packet number, 3 for the last packet of the example.
				BleCmdTools.setValue(talletiaBytesData, index + 1, BleCmdTools.FORMAT_UINT8, 0);
				
				System.arraycopy(bytes, index * MAX_PACKET_BYTES, talletiaBytesData, 1, packageLength);
				
				mTalletiaGattCharacteristic.setValue(talletiaBytesData);
				
				try {
					// The lock is held across write and wait, so onCharacteristicWrite, which must
					// take the lock to notify, cannot wake the thread before it starts waiting.
					synchronized (mLock) {
						// A refused write gets no callback to wait for, and the rest of the command
						// is dropped.
						if (!mBluetoothGatt.writeCharacteristic(mTalletiaGattCharacteristic)) {
							break;
						}
						mLock.wait();
					}
				} catch (InterruptedException e) {
					// An interrupt only logs, and the loop goes on to the next packet.
					e.printStackTrace();
				}
			}
			break;
		case BLE_MSG_SYNCHRONIZE_DONE:
			//同步完成,校验完整性
			Intent syncdoneIntent = new Intent("Talletia.Action.Ble.Synchronize.End");
			// The data counts as complete only if the received byte count equals the length
			// announced by the start frame. The End broadcast is always sent, with "data" only on
			// success and only when parsing returns a list.
			if (mSynchronizeCyclingDataLength == mSynchronizeCyclingData.length()) {
				ArrayList<RecordModel> models = BleCmdTools.parseSynchronizeData(mSynchronizeCyclingData.buffer());
				if (models != null) {
					syncdoneIntent.putExtra("data", models);
				}
				
				// Posted to this same thread, so the acknowledgement is queued behind any commands
				// already waiting.
				mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, BleCmdTools.createSyncOptionCmd(BleCmdTools.TALLETIA_SYNCHRONIZE_OPTION_SUCCESS, 1)).sendToTarget();
				sendBroadcast(syncdoneIntent);
			}else {
				mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, BleCmdTools.createSyncOptionCmd(BleCmdTools.TALLETIA_SYNCHRONIZE_OPTION_FAILED, 1)).sendToTarget();
				sendBroadcast(syncdoneIntent);
			}
			break;
		case BLE_MSG_SHOW_TOAST:
			// arg1 is a string resource id, as posted by handleConnectError.
			Toast.makeText(this, msg.arg1, Toast.LENGTH_SHORT).show();
			break;
		case BLE_MSG_START_DFU:
			// Nothing happens unless the connected watch exposes the firmware-update service and
			// control point.
			BluetoothGattService dfuService = mBluetoothGatt == null ? null : mBluetoothGatt.getService(TalletiaFirmwareUpdateService.DFU_SERVICE_UUID);
			if (dfuService != null) {
				BluetoothGattCharacteristic dfuCharacteristic = dfuService.getCharacteristic(TalletiaFirmwareUpdateService.DFU_CONTROL_POINT_UUID);
				if (dfuCharacteristic != null) {
					
					byte[] enterSleepModeCmd = {1, 4};
					dfuCharacteristic.setValue(enterSleepModeCmd);
					synchronized (mLock) {
						try {
							// Waits for the write callback only if the write was accepted.
							if (mBluetoothGatt.writeCharacteristic(dfuCharacteristic)) {
								mLock.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					if (mBluetoothGatt != null) {
						// Clears the system's cached services for the device through the hidden
						// refresh method, then releases the link before the update service
						// connects on its own.
						refreshDeviceCache(mBluetoothGatt);
						mBluetoothGatt.close();
						mBluetoothGatt = null;
					}

					notifyDisconnected();
					
					stopSelf();
					
					Intent dfuIntent = new Intent(this, TalletiaFirmwareUpdateService.class);
					dfuIntent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
					dfuIntent.putExtra(DfuBaseService.EXTRA_MIME_TYPE, "application/octet-stream");
					dfuIntent.putExtra(DfuBaseService.EXTRA_FILE_TYPE, DfuBaseService.TYPE_APPLICATION);
					// obj is the firmware file path from the DFU action's "url" extra.
					dfuIntent.putExtra(DfuBaseService.EXTRA_FILE_PATH, msg.obj.toString());
					startService(dfuIntent);
				}
			}
			break;
		case BLE_MSG_DISCONNECT:
			disconnectBluetoothGatt();
			// Whichever comes first wakes the wait below: the disconnect callback or this
			// one-second timeout.
			mMainHandler.sendEmptyMessageDelayed(BLE_MSG_DISCONNECT_TIMEOUT, 1000);
			synchronized (mLock) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// onDestroy has already run; the disconnect callback owns closing in that case.
			if (!mServiceRunning) return true;
			
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
			
			stopSelf();
			break;
		case BLE_MSG_RECONNECT:
			if (mBluetoothGatt != null) {
				disconnectBluetoothGatt();
				mMainHandler.sendEmptyMessageDelayed(BLE_MSG_DISCONNECT_TIMEOUT, 1000);
				synchronized (mLock) {
					try {
						mLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (!mServiceRunning) return true;
				
				// The old link is closed here; connectGatt below replaces the reference.
				if (mBluetoothGatt != null) {
					mBluetoothGatt.close();
				}
			}
			
			if (mDeviceAddress != null && mDeviceAddress.length() > 0) {
				BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
				BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
				
				mBluetoothGatt = bluetoothDevice.connectGatt(this, true, mGattCallback);
			}else {
				stopSelf();
			}
			break;
		case BLE_MSG_DISCOVER_TIMEOUT:
			// Service discovery that doesn't finish within 5 seconds of connecting counts as a
			// connection error, which may trigger the one retry.
			handleConnectError(-1, "discover service timeout");
			break;
		case BLE_MSG_DISCONNECT_TIMEOUT:
			synchronized (mLock) {
				// Wakes a sending thread stuck waiting for a disconnect callback that never came.
				mLock.notifyAll();
			}
			break;
		}
		
		return true;
	}
	
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				String action = intent.getAction();
				if (action.equals("Talletia.Action.Notify.Message")) {
					//推送消息通知
					int type = intent.getIntExtra("event", -1);
					String text = intent.getStringExtra("title");
					if (type != -1 && text != null) {
						byte[] cmd = BleCmdTools.createMessage(type, text.getBytes(Charset.forName("gb2312")));
						mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
					}
				}else if ("Talletia.Action.Notify.Incoming.Call.End".equals(action)) {
					//来电终止通知
					byte[] cmd = BleCmdTools.createCmd(BleCmdTools.TALLETIA_CMD_INCOMING_CALL_END, new byte[1]);
					mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
				}
			}
		}
	};
	
	/**
	 * Hangs up the current call through the hidden getITelephony method obtained by reflection;
	 * any failure is only logged. Invoked when the watch sends its end-call command.
	 */
	private void endCall() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		Class<?> clazz = TelephonyManager.class;
		  
		Method method;
		try {
			method = clazz.getDeclaredMethod("getITelephony", (Class[]) null);
			
			method.setAccessible(true);   
			ITelephony telephonyService = (ITelephony) method.invoke(telephonyManager, (Object[]) null);
			telephonyService.endCall();
			
			MyLog.d(getClass().getName(), "endCall......");
		} catch (Exception e) {
			MyLog.e(getClass().getName(), "endCallError" + e.getMessage());
		}
	}
	
	/**
	 * Maps Bluetooth adapter on/off broadcasts to service actions, and does nothing on devices
	 * without BLE support.
	 */
	public static class TalletiaReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BleCmdTools.isBLESupported(context)) {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
					int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
					if (state == BluetoothAdapter.STATE_OFF) {
						//关闭开启停止连接服务
						Intent intentToStart = new Intent(context, TalletiaWatchConnectingService.class);
						// Adapter off leads to BLE_MSG_DISCONNECT, which ends with stopSelf.
						intentToStart.setAction("Talletia.Action.Ble.Disconnect");
						context.startService(intentToStart);
					}else if (state == BluetoothAdapter.STATE_ON) {
						//开启时,判断是否已绑定watch，有则进行连接手环操作
						String deviceAddress = SharedPreferencesTools.getBoundDevice(context);
						// When the adapter turns on, a connection is started only if a watch was
						// bound before.
						if (deviceAddress != null && deviceAddress.length() > 0) {
							Intent intentToStart = new Intent(context, TalletiaWatchConnectingService.class);
							intentToStart.setAction("Talletia.Action.Ble.Connect");
							intentToStart.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
							context.startService(intentToStart);
						}
					}
				}
			}
		}
		
	}
	
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// The timeout posted here is cancelled in onServicesDiscovered or on disconnect.
				gatt.discoverServices();
				mBleSendingHandler.sendEmptyMessageDelayed(BLE_MSG_DISCOVER_TIMEOUT, 5000);
			}else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Disconnect cancels both timeouts, since this callback is what they stand in for.
				mMainHandler.removeMessages(BLE_MSG_DISCONNECT_TIMEOUT);
				mBleSendingHandler.removeMessages(BLE_MSG_DISCOVER_TIMEOUT);
				
				notifyDisconnected();
				
				if (!mServiceRunning && mBluetoothGatt != null) {
					mBluetoothGatt.close();
					mBluetoothGatt = null;
				}
				
				// Pending commands are dropped and any waiting sending thread is woken, so blocked
				// disconnect, reconnect or packet loops can continue.
				synchronized (mLock) {
					mBleSendingHandler.removeMessages(BLE_MSG_SEND_CMD);
					mLock.notifyAll();
				}
			}
			MyLog.d("talletia", "onConnectionStateChange " + newState);
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			mBleSendingHandler.removeMessages(BLE_MSG_DISCOVER_TIMEOUT);
			
			BluetoothGattService watchService = gatt.getService(TALLETIA_WATCH_SERVICE_UUID);
			BluetoothGattService dfuService = gatt.getService(TalletiaFirmwareUpdateService.DFU_SERVICE_UUID);
			
			BluetoothGattCharacteristic dfuCharacteristic = null;
			
			if (watchService != null) {
				mTalletiaGattCharacteristic = watchService.getCharacteristic(TALLETIA_WATCH_CHARACTERISTIC_UUID);
			}
			
			if (dfuService != null) {
				dfuCharacteristic = dfuService.getCharacteristic(TalletiaFirmwareUpdateService.DFU_CONTROL_POINT_UUID);
			}
			
			// Both characteristics are required. The control point is enabled first, and its
			// descriptor-write callback then enables the watch characteristic.
			if (mTalletiaGattCharacteristic != null && dfuCharacteristic != null) {
				//watch连接成功,开启notify
				enableBluetoothNotification(dfuCharacteristic);
			}else {
				handleConnectError(status, "service or characteristic not found " + watchService + " " + mTalletiaGattCharacteristic + " " + dfuCharacteristic);
			}
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			MyLog.d("tester", "onCharacteristicRead " + status);
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			MyLog.d("tester", "onCharacteristicWrite " + status);
			// Only writes to these two characteristics wake the waiter; the write status is not
			// checked.
			if (characteristic.getUuid().equals(TALLETIA_WATCH_CHARACTERISTIC_UUID)) {
				synchronized (mLock) {
					mLock.notifyAll();
				}
			}else if (characteristic.getUuid().equals(TalletiaFirmwareUpdateService.DFU_CONTROL_POINT_UUID)) {
				synchronized (mLock) {
					mLock.notifyAll();
				}
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (characteristic.getUuid().equals(TALLETIA_WATCH_CHARACTERISTIC_UUID)) {
				byte[] rawData = characteristic.getValue();
				// Command frames are byte 0 = 0x01, type at byte 2, payload from byte 3, XOR
				// checksum at len-2 over the first len-2 bytes, and 0xFF last. Frames that don't
				// match fall to the else branch.
				if (rawData != null && rawData.length > 3) {
					int len = rawData.length;
					int checkSum = BleCmdTools.xor(rawData, len - 2);
					if ((rawData[0] == (byte)0x01) && (rawData[len - 1] == (byte)0xFF) && (checkSum == rawData[len - 2])) {
						int type = rawData[2] & 0xFF;
						if (BleCmdTools.TALLETIA_CMD_RECEIVE_END_CALL == type) {
							//挂断电话
							endCall();
						}else if (BleCmdTools.TALLETIA_CMD_RECEIVE_SYNCHRONIZE_START == type) {
							//开始同步历史骑行记录
							mIsSynchronizingCyclingData = true;
							// Total history size as uint32 at offset 3; the buffer starts with
							// that capacity, and the flag routes the following non-command frames
							// to the data branch.
							mSynchronizeCyclingDataLength = BleCmdTools.getValue(rawData, BleCmdTools.FORMAT_UINT32, 3);
							mSynchronizeCyclingData = new ByteArrayBuffer(mSynchronizeCyclingDataLength);
							
							Intent syncIntent = new Intent("Talletia.Action.Ble.Synchronize.Start");
							syncIntent.putExtra("size", mSynchronizeCyclingDataLength);
							sendBroadcast(syncIntent);
							
							MyLog.d("talletia", "start sync data " + mSynchronizeCyclingDataLength);
						}else if (BleCmdTools.TALLETIA_CMD_RECEIVE_SYNCHRONIZE_END == type) {
							//结束同步
							mIsSynchronizingCyclingData = false;
							MyLog.d("talletia", "end sync data " + mSynchronizeCyclingData.length());
							// Completion is checked 50 ms later on the sending thread; a zero
							// announced length never triggers it.
							if (mSynchronizeCyclingDataLength > 0) {
								mBleSendingHandler.sendEmptyMessageDelayed(BLE_MSG_SYNCHRONIZE_DONE, 50);
							}
						}else if (BleCmdTools.TALLETIA_CMD_RECEIVE_PEDSTEAL_STATE_CHANGE == type) {
							//底座状态变化
							boolean state = BleCmdTools.getValue(rawData, BleCmdTools.FORMAT_UINT8, 3) == 1;
							Intent stateIntent = new Intent("Talletia.Action.Ble.Pedsteal.State.Change");
							stateIntent.putExtra("state", state);
							sendBroadcast(stateIntent);
							
							MyLog.d("talletia", "receive pedestal state change " + state);
						}else if (BleCmdTools.TALLETIA_CMD_RECEIVE_CYCLING_DATA == type) {
							//最新路程,车速变化
							
							int duration = BleCmdTools.getValue(rawData, BleCmdTools.FORMAT_UINT32, 3);
							float distance = BleCmdTools.getFloatValue(rawData, 7);
							float curSpeed = BleCmdTools.getFloatValue(rawData, 11);
							
							Intent dataIntent = new Intent("Talletia.Action.Ble.Cycling.Data.Notify");
							dataIntent.putExtra("duration", duration);
							dataIntent.putExtra("distance", distance);
							dataIntent.putExtra("speed", curSpeed);
							
							sendBroadcast(dataIntent);
							
							MyLog.d("talletia", "receive cycling data  " + duration + " " +  distance + " " + curSpeed);
						}
					}else {
						if (mIsSynchronizingCyclingData) {
							//在同步历史骑行数据
							int packetLength = BleCmdTools.getValue(rawData, BleCmdTools.FORMAT_UINT8, 0);
							if (checkSum == rawData[len - 2] && rawData[len - 1] == (byte)0xFE
									&& packetLength >= 0 && packetLength <= len - 2) {
								mSynchronizeCyclingData.append(rawData, 2, packetLength);
								
								if (mSynchronizeCyclingDataLength > 0) {
									Intent syncIntent = new Intent("Talletia.Action.Ble.Synchronize.Data");
									// Integer percent: 500 of 2000 announced bytes gives 25.
									syncIntent.putExtra("percent", mSynchronizeCyclingData.length() * 100 / mSynchronizeCyclingDataLength);
									sendBroadcast(syncIntent);
								}
							}else {
								MyLog.e("talletia", "recv cycling packet error " + rawData[1] + rawData.length);
							}
						}else if ((rawData[0] & 0xFF) == 222) {
							//固件日志
							String msg = new String(rawData, 1, rawData.length - 1);
							MyLog.d("talletia", "on receive log " + msg);
						}
					}
				}
			}
			
		}
		
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			MyLog.d("talletia", "onDescriptorRead " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				byte[] values = descriptor.getValue();
				//前7字节为版本号及手环设置信息,其后为版本名称
				if (values != null && values.length >= 7) {
					String protocolVersion = new String(values, 7, values.length - 7);
					MyLog.d("talletia", "get watch version " + protocolVersion);
					// Byte 0 version code, 1 watch style, 2 bicycle size, 3 height, 4 weight;
					// birth takes its low byte from 5 and its high byte from 6.
					mDeviceVersionCode = values[0] & 0xFF;
					mDeviceVersionName = protocolVersion;
					mBicycleWatchStyleIndex = values[1] & 0xFF;
					mBicycleSizeIndex = values[2] & 0xFF;
					mUserHeight = values[3] & 0xFF;
					mUserWeight = values[4] & 0xFF;
					mUserBirth = values[5] & 0xFF;
					mUserBirth = mUserBirth | values[6] << 8;
					MyLog.d("talletia", "on watch info read " + mBicycleWatchStyleIndex);
				}
				// Last setup step: date/time by descriptor write, finished in onDescriptorWrite,
				// or else by command.
				BluetoothGattDescriptor descriptor2 = mTalletiaGattCharacteristic.getDescriptor(TALLETIA_WATCH_DATETIME_DESCRIPTOR_UUID);
				if (descriptor2 != null) {
					descriptor2.setValue(BleCmdTools.createSyncDateTimeValue());
					
					mBluetoothGatt.writeDescriptor(descriptor2);
				}else {
					//直接下发时间
					byte[] cmd = BleCmdTools.createSyncDateTimeCmd();
					// Connected first, so that the sending thread does not drop the command.
					notifyConnected();
					mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
				}
			}else {
				handleConnectError(status, "read descriptor failed ");
			}
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Setup progresses by which characteristic's descriptor was written: control point,
			// then watch notify, then date/time.
			UUID chaUuid = descriptor.getCharacteristic().getUuid();
			MyLog.d("talletia", "onDescriptorWrite " + descriptor.getUuid() + " " + chaUuid + " " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (TALLETIA_WATCH_CHARACTERISTIC_UUID.equals(chaUuid)) {
					if (descriptor.getUuid().equals(TALLETIA_WATCH_NOTIFY_DESCRIPTOR_UUID)) {
						//读取手环版本信息
						BluetoothGattDescriptor descriptor2 = mTalletiaGattCharacteristic.getDescriptor(TALLETIA_WATCH_VERSION_DESCRIPTOR_UUID);
						if (descriptor2 != null) {
							mBluetoothGatt.readDescriptor(descriptor2);
						}else {
							handleConnectError(0, "descriptor not found " + TALLETIA_WATCH_VERSION_DESCRIPTOR_UUID);
						}
					}else if (descriptor.getUuid().equals(TALLETIA_WATCH_DATETIME_DESCRIPTOR_UUID)) {
						// Date/time written: setup is complete.
						notifyConnected();
					}
				}else if (chaUuid.equals(TalletiaFirmwareUpdateService.DFU_CONTROL_POINT_UUID)) {
					enableBluetoothNotification(mTalletiaGattCharacteristic);
				}
			}else {
				handleConnectError(status, "write descriptor failed ");
			}
		}
		
	};
	
	/**
	 * Any setup failure ends here. The first one refreshes the device cache and reconnects; after
	 * that only a toast is shown, until a new Connect or Reconnect action resets mReconnect.
	 */
	private void handleConnectError(int code, String msg) {
		MyLog.d("talletia", "on ble connect error msg=" + msg + " " + code);
		
		if (!mReconnect) {
			mReconnect = true;
			
			refreshDeviceCache(mBluetoothGatt);
			mBleSendingHandler.obtainMessage(BLE_MSG_RECONNECT).sendToTarget();
		}else {
			mMainHandler.obtainMessage(BLE_MSG_SHOW_TOAST, R.string.ble_device_not_supported, 0).sendToTarget();
		}
	}
	
	/**
	 * Calls the hidden refresh method by reflection; if it is missing or throws, the failure is
	 * only logged.
	 */
	private void refreshDeviceCache(BluetoothGatt gatt)
	{
		try {
			if (gatt != null)
			{
				final Method refresh = gatt.getClass().getMethod("refresh");
				if (refresh != null)
				{
					final boolean success = (Boolean) refresh.invoke(gatt);
					MyLog.d("talletia", "Refreshing result: " + success);
				}
			}
		} catch (Exception e) {
			MyLog.e("talletia", "An exception occurred while refreshing device");
			e.printStackTrace();
		}
	}
	
	/**
	 * Enables notifications both locally and on the watch; the remote write's result arrives in
	 * onDescriptorWrite, which drives the next setup step.
	 */
	private void enableBluetoothNotification(BluetoothGattCharacteristic cha) {
		mBluetoothGatt.setCharacteristicNotification(cha, true);
		BluetoothGattDescriptor descriptor = cha.getDescriptor(TALLETIA_WATCH_NOTIFY_DESCRIPTOR_UUID);
		Log.d("talletia", "enable notification " + descriptor);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}else {
			handleConnectError(0, "descriptor not found " + cha.getUuid());
		}
	}
	
	private void notifyConnected() {
		// Set first, so commands posted from here on are not dropped by the packet loop.
		mConnected = true;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent watchsettingIntent = new Intent(getApplicationContext(), WatchSettingActivity.class);
		watchsettingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, watchsettingIntent, 0);
		
		Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle(getString(R.string.watch_connected_notification_title))
				.setContentText(getString(R.string.watch_connected_notification_text))
				.setSmallIcon(R.drawable.ic_launcher)
				.setWhen(0)
				.setTicker(getString(R.string.watch_connected_notification_title))
				.setDefaults(0)
				.setSound(null)
				.setVibrate(null)
				.setPriority(Notification.PRIORITY_MIN)
				.setContentIntent(pendingIntent);
		
		Notification currNotification = builder.build();
		// The notification id is the app_name resource, the same id notifyDisconnected cancels.
		currNotification.flags = Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(null, R.string.app_name, currNotification);
		
		//发送连接通知
		Intent connectIntent = new Intent("Talletia.Action.Ble.Connect.State.Change");
		connectIntent.putExtra("connect", true);
		// Version fields are 0 and null if the version read gave fewer than 7 bytes.
		connectIntent.putExtra("version_code", mDeviceVersionCode);
		connectIntent.putExtra("version_name", mDeviceVersionName);
		sendBroadcast(connectIntent);
	}
	
	private void notifyDisconnected() {
		mConnected = false;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(R.string.app_name);
		//发送断开连接通知
		Intent disconnectIntent = new Intent("Talletia.Action.Ble.Connect.State.Change");
		disconnectIntent.putExtra("connect", false);
		sendBroadcast(disconnectIntent);
	}
	
	/**
	 * Methods only post messages to the sending thread; the returned flag reflects mConnected when
	 * the message was posted, not whether the write succeeded.
	 */
	public class WatchConnectingBinder extends Binder {
		
		public boolean isConnected() {
			return mConnected;
		}
		
		/**
		 * 开始骑行
		 */
		public boolean startCycling() {
			if (mConnected) {
				byte[] contentOfStartCycling = new byte[1];
				contentOfStartCycling[0] = 1;
				byte[] cmd = BleCmdTools.createCmd(BleCmdTools.TALLETIA_CMD_CYCLING_START, contentOfStartCycling);
				mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
			}
			return mConnected;
		}
		
		/**
		 * 结束骑行
		 */
		public boolean endCycling() {
			if (mConnected) {
				byte[] contentOfEndCycling = new byte[1];
				contentOfEndCycling[0] = 99;
				byte[] cmd = BleCmdTools.createCmd(BleCmdTools.TALLETIA_CMD_CYCLING_END, contentOfEndCycling);
				mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
			}
			return mConnected;
		}
		
		/**
		 * 骑行中,更新骑行时长
		 */
		public boolean updateCyclingDuration(int duration) {
			if (mConnected) {
				byte[] cmd = BleCmdTools.createUpdateCyclingDurationCmd(duration);
				mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
			}
			return mConnected;
		}
		
		/**
		 * 骑行过程中,更新骑行数据
		 * @param distance    当前路段总距离
		 * @param averageSpeed	速度
		 * @param longitude		经度
		 * @param latitude		纬度
		 */
		public boolean updateCyclingLocation(int distance, float averageSpeed, float longitude, float latitude) {
			if (mConnected) {
				byte[] cmd = BleCmdTools.createUpdateCyclingLocationCmd(distance, averageSpeed, longitude, latitude);
				mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
			}
			return mConnected;
		}
		
		public int getDeviceVersionCode() {
			return mDeviceVersionCode;
		}
		
		public String getDeviceVersionName() {
			return mDeviceVersionName;
		}
		
		public int getBicycleSize() {
			return mBicycleSizeIndex;
		}
		
		public int getUserHeight() {
			return mUserHeight;
		}
		
		public int getUserWeight() {
			return mUserWeight;
		}
		
		public int getUserBirth() {
			return mUserBirth;
		}
		
		public void updateUserInfo(int height, int weight, int birth, int bicycleSize) {
			// Cached values change and the command is posted even when not connected; the packet
			// loop then drops it.
			mBicycleSizeIndex = bicycleSize;
			mUserHeight = height;
			mUserWeight = weight;
			mUserBirth = birth;
			byte[] cmdContent = new byte[5];
			BleCmdTools.setValue(cmdContent, bicycleSize, BleCmdTools.FORMAT_UINT8, 0);
			BleCmdTools.setValue(cmdContent, height, BleCmdTools.FORMAT_UINT8, 1);
			BleCmdTools.setValue(cmdContent, weight, BleCmdTools.FORMAT_UINT8, 2);
			// Payload layout: size at 0, height at 1, weight at 2, birth as uint16 at 3.
			BleCmdTools.setValue(cmdContent, birth, BleCmdTools.FORMAT_UINT16, 3);
			
			byte[] cmd = BleCmdTools.createCmd(BleCmdTools.TALLETIA_CMD_UPDATE_USERINFO, cmdContent);
			mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
		}
		
		/**
		 * 同步历史骑行数据
		 */
		public void requestSynchronizeCyclingData() {
			if (mConnected) {
				byte[] cmd = BleCmdTools.createSyncCyclingDataCmd();
				mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
			}
		}
		
		/**
		 * 取消同步
		 */
		public void cancelSynchronize() {
			if (mConnected) {
				byte[] cmd = BleCmdTools.createSyncOptionCmd(BleCmdTools.TALLETIA_SYNCHRONIZE_OPTION_CANCEL, 0);
				mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
			}
		}
		
		/**
		 * 获取当前手环样式
		 */
		public int getWatchStyle() {
			return mBicycleWatchStyleIndex;
		}
		
		/**
		 * 更新设置时预览的手环样式(此时未保存)
		 */
		public void updatePreviewWatchStyle(int styleIndex) {
			// Sends a preview without changing the cached style that getWatchStyle returns.
			if (mConnected) {
				byte[] paramBytes = new byte[1];
				BleCmdTools.setValue(paramBytes, styleIndex, BleCmdTools.FORMAT_UINT8, 0);
				byte[] cmd = BleCmdTools.createCmd(BleCmdTools.TALLETIA_CMD_UPDATE_PREVIEW_WATCH_STYLE, paramBytes);
				mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
			}
		}
		
		/**
		 * 更新手环样式
		 */
		public void updateWatchStyle(int styleIndex) {
			if (mConnected) {
				// Unlike the preview, this also updates the cached style.
				mBicycleWatchStyleIndex = styleIndex;
				byte[] paramBytes = new byte[1];
				BleCmdTools.setValue(paramBytes, styleIndex, BleCmdTools.FORMAT_UINT8, 0);
				byte[] cmd = BleCmdTools.createCmd(BleCmdTools.TALLETIA_CMD_UPDATE_WATCH_STYLE, paramBytes);
				mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
			}
		}
	}
}
