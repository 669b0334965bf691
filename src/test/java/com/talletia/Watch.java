/*
 * Plays the watch for Bluetooth tests. The constructor readies the adapter, permissions and
 * device, and connect() takes the app's next GATT connection, placing this object in front of the
 * app's callback so every callback is forwarded later through the main looper. Frames from the
 * watch go out through send and notify on the data characteristic. Writes from the app are copied
 * into written or dfu, and writes to the DFU characteristics drive a small state machine (mOpCode,
 * mImageSize, mImageSent) that replies through respond; connect() must run before send or notify,
 * because both use the captured gatt and appCallback.
 */
package com.talletia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.BleCmdTools;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Plays the watch over Robolectric's Bluetooth shadows. It takes the app's GATT connection,
 * offers the watch and DFU services, hands each answer to the app's own callback later on the
 * main looper (as the platform does from its own thread), keeps every value the app writes and
 * answers the DFU bootloader's requests.
 */
final class Watch extends BluetoothGattCallback {
	static final String ADDRESS = "C0:FF:EE:00:00:01";
	/** version 19, face 2, bike size 1, 182 cm, 65 kg, born 1990, version name "V1.9" */
	static final byte[] INFO = { 19, 2, 1, (byte) 182, 65, (byte) 0xC6, 0x07, 'V', '1', '.', '9' };

	final Application app = RuntimeEnvironment.getApplication();
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	final BluetoothDevice device;
	/**
	 * data carries the watch's command frames both ways; control and packet belong to the DFU
	 * service.
	 */
	final BluetoothGattCharacteristic data = characteristic("0000FFF2-0000-1000-8000-00805f9b34fb");
	final BluetoothGattCharacteristic control = characteristic("00001531-1212-EFDE-1523-785FEABCD123");
	final BluetoothGattCharacteristic packet = characteristic("00001532-1212-EFDE-1523-785FEABCD123");
	/**
	 * services[0] holds data and services[1] holds control and packet; both are offered on every
	 * connect.
	 */
	final BluetoothGattService[] services = { new BluetoothGattService(uuid("0000FFF1-0000-1000-8000-00805f9b34fb"), 0),
			new BluetoothGattService(uuid("00001530-1212-EFDE-1523-785FEABCD123"), 0) };
	/** values written to the watch's data characteristic, and to the DFU characteristics */
	final List<byte[]> written = new CopyOnWriteArrayList<byte[]>(), dfu = new CopyOnWriteArrayList<byte[]>();
	/** whether the bootloader answers its requests */
	boolean answer = true;
	/**
	 * Connection taken by the last connect(); appCallback is the app's own callback that this
	 * object replaced and forwards everything to.
	 */
	BluetoothGatt gatt;
	BluetoothGattCallback appCallback;
	/**
	 * DFU state: the expected image size, the bytes received so far, and the last opcode written
	 * to control, which decides how a packet write is read.
	 */
	private int mImageSize, mImageSent, mOpCode;

	Watch() {
		// BLE feature, both permissions and an enabled adapter are set up before any app code
		// runs, so its checks pass.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Talletia W1");
		services[0].addCharacteristic(data);
		// 0x2902 is the standard client characteristic configuration descriptor, which the app
		// writes to turn on notifications.
		data.addDescriptor(new BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"), 0));
		// Permission 1 is PERMISSION_READ, so this descriptor is readable and returns INFO.
		BluetoothGattDescriptor info = new BluetoothGattDescriptor(uuid("0000FFF3-0000-1000-8000-00805f9b34fb"), 1);
		info.setValue(INFO);
		data.addDescriptor(info);
		data.addDescriptor(new BluetoothGattDescriptor(uuid("0000FFF4-0000-1000-8000-00805f9b34fb"), 0));
		services[1].addCharacteristic(control);
		services[1].addCharacteristic(packet);
		control.addDescriptor(new BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"), 0));
	}

	private static UUID uuid(String text) {
		return UUID.fromString(text);
	}

	private static BluetoothGattCharacteristic characteristic(String uuid) {
		// Write and notify properties, permissions 0; every characteristic made here is built the
		// same way.
		return new BluetoothGattCharacteristic(uuid(uuid), BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	}

	/** Runs the watch service for an intent the app started, and lets bindService reach it. */
	ServiceController<TalletiaWatchConnectingService> service(Intent intent) {
		ServiceController<TalletiaWatchConnectingService> service = Robolectric
				.buildService(TalletiaWatchConnectingService.class, intent).create();
		// startCommand runs only for intents with an action; a bind-only intent just creates the
		// service.
		if (intent != null && intent.getAction() != null) {
			service.startCommand(0, 1);
		}
		// Registers the service's binder, so a later bindService from the app connects to this
		// same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, TalletiaWatchConnectingService.class), service.get().onBind(intent));
		return service;
	}

	/** Waits for the app's next GATT connection to the watch and accepts it. */
	Watch connect() {
		// Skips connections already taken: with none taken it waits for the first; if the current
		// gatt is at index 0 it waits for a second and takes index 1.
		int known = gatt == null ? 0 : shadowOf(device).getBluetoothGatts().indexOf(gatt) + 1;
		AppStart.runUntil(() -> shadowOf(device).getBluetoothGatts().size() > known, 5000);
		gatt = shadowOf(device).getBluetoothGatts().get(known);
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		appCallback = shadow.getGattCallback();
		// Puts this object between the platform and the app, so every callback passes through the
		// overrides below.
		shadow.setGattCallback(this);
		for (BluetoothGattService service : services) {
			// Services are added before the connection is reported, so the discovery the app
			// starts finds them.
			shadow.addDiscoverableService(service);
		}
		shadow.notifyConnection(ADDRESS);
		// Runs the forwarded connection callback on the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	/** A command frame as the watch sends it: sequence 1, then [length][type][payload][xor][0xFF]. */
	static byte[] frame(int type, byte[] payload) {
		// Payload plus five bytes; a 3-byte payload gives 8 bytes with length byte 5.
		byte[] frame = new byte[payload.length + 5];
		frame[0] = 1;
		frame[1] = (byte) (payload.length + 2);
		frame[2] = (byte) type;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		frame[frame.length - 1] = (byte) 0xFF;
		// The check byte is computed by BleCmdTools.xor from the frame and the count of bytes that
		// come before the check byte.
		frame[frame.length - 2] = (byte) BleCmdTools.xor(frame, frame.length - 2);
		return frame;
	}

	void send(int type, byte[] payload) {
		notify(data, frame(type, payload));
	}

	void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
		// Callback and connection are captured now, so a later connect() that swaps them does not
		// redirect an already posted notification.
		BluetoothGattCallback callback = appCallback;
		BluetoothGatt connection = gatt;
		post(() -> {
			characteristic.setValue(value);
			callback.onCharacteristicChanged(connection, characteristic);
		});
	}

	/** Waits until the app wrote at least count values to the data characteristic. */
	List<byte[]> written(int count) {
		// Waits up to 5000 ms; the returned list keeps growing and may hold more than count
		// values.
		AppStart.runUntil(() -> written.size() >= count, 5000);
		return written;
	}

	private static void post(Runnable runnable) {
		// Every answer is posted rather than called directly, so the app gets it later on the main
		// looper instead of inside its own write call.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
		BluetoothGattCallback callback = appCallback;
		post(() -> callback.onConnectionStateChange(g, status, state));
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt g, int status) {
		BluetoothGattCallback callback = appCallback;
		post(() -> callback.onServicesDiscovered(g, status));
	}

	@Override
	public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
		BluetoothGattCallback callback = appCallback;
		post(() -> callback.onDescriptorRead(g, descriptor, status));
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
		BluetoothGattCallback callback = appCallback;
		post(() -> callback.onDescriptorWrite(g, descriptor, status));
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
		// A copy is stored, so the list keeps the value as it was at this write.
		byte[] value = characteristic.getValue().clone();
		(characteristic == data ? written : dfu).add(value);
		BluetoothGattCallback callback = appCallback;
		post(() -> callback.onCharacteristicWrite(g, characteristic, status));
		if (characteristic == control) {
			mOpCode = value[0];
			// Opcode 5 ends with a disconnect, posted so it comes after the write callback.
			if (mOpCode == 5) {
				post(() -> shadowOf(g).notifyDisconnection(ADDRESS));
			} else if (mOpCode == 4) {
				respond(4);
			}
		} else if (characteristic == packet && mOpCode == 1) {
			// Bytes 8 and 9 read as a little-endian size: 0x34, 0x12 gives 0x1234 = 4660 bytes.
			mImageSize = (value[8] & 0xFF) | (value[9] & 0xFF) << 8;
			mImageSent = 0;
			respond(1);
		} else if (characteristic == packet && mOpCode == 3 && (mImageSent += value.length) == mImageSize) {
			respond(3);
		}
	}

	/** The bootloader's answer {0x10, opcode, success}. */
	private void respond(int opCode) {
		if (answer) {
			// A new characteristic with control's UUID carries the reply, so the app sees it as
			// coming from control; when answer is false nothing is sent and the app gets no reply.
			notify(new BluetoothGattCharacteristic(control.getUuid(), 0, 0), new byte[] { 0x10, (byte) opCode, 1 });
		}
	}
}
