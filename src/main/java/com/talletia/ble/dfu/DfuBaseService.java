/*
 * Runs one firmware upload per intent on the IntentService worker thread. The GATT callback and
 * the abort receiver run on other threads: they write the volatile state fields and wake mLock.
 * The worker blocks on mLock through await, awaitRequest and checkResponse. upload follows a fixed
 * order: connect, discover services, enable control point notifications, START_DFU with the sizes,
 * RECEIVE_FIRMWARE_IMAGE with the data, VALIDATE, then ACTIVATE_AND_RESET. A failing step reports
 * through fail, which disconnects and broadcasts the error. An abort throws out of any wait, and
 * onHandleIntent then asks the device to reset and disconnects.
 */
package com.talletia.ble.dfu;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talletia.ble.dfu.exception.HexFileValidationException;
import com.talletia.ble.dfu.exception.UploadAbortedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Legacy DFU over BLE GATT. The device at EXTRA_DEVICE_ADDRESS must already be in bootloader
 * mode. The application image (file type 4, binary or Intel HEX) at EXTRA_FILE_PATH is sent in
 * packets of 20 bytes, then validated and activated. Progress (0..100 or a PROGRESS_* state) goes out in
 * BROADCAST_PROGRESS, failures (ERROR_* codes) in BROADCAST_ERROR, both in EXTRA_DATA. A
 * BROADCAST_ACTION with EXTRA_ACTION ACTION_ABORT stops the upload.
 */
public abstract class DfuBaseService extends IntentService {
	/**
	 * The control point takes op codes and notifies the responses; the packet characteristic takes
	 * the sizes and the image bytes.
	 */
	public static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
	public static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
	public static final UUID DFU_PACKET_UUID = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
	/**
	 * Descriptor written to turn on control point notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final String EXTRA_DEVICE_ADDRESS = "com.talletia.dfu.extra.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_MIME_TYPE = "com.talletia.dfu.extra.EXTRA_MIME_TYPE";
	public static final String EXTRA_FILE_TYPE = "com.talletia.dfu.extra.EXTRA_FILE_TYPE";
	public static final String EXTRA_FILE_PATH = "com.talletia.dfu.extra.EXTRA_FILE_PATH";
	public static final String EXTRA_DATA = "com.talletia.dfu.extra.EXTRA_DATA";
	public static final String EXTRA_ACTION = "com.talletia.dfu.extra.EXTRA_ACTION";
	public static final String BROADCAST_PROGRESS = "com.talletia.dfu.broadcast.BROADCAST_PROGRESS";
	public static final String BROADCAST_ERROR = "com.talletia.dfu.broadcast.BROADCAST_ERROR";
	public static final String BROADCAST_ACTION = "com.talletia.dfu.broadcast.BROADCAST_ACTION";

	/**
	 * The only accepted EXTRA_FILE_TYPE, which a missing extra also counts as. It is also the type
	 * byte sent with START_DFU.
	 */
	public static final int TYPE_APPLICATION = 4;
	public static final int ACTION_ABORT = 2;

	/**
	 * The states are negative so they never clash with the 0..100 percentages sent in the same
	 * extra.
	 */
	public static final int PROGRESS_CONNECTING = -1;
	public static final int PROGRESS_STARTING = -2;
	public static final int PROGRESS_VALIDATING = -4;
	public static final int PROGRESS_DISCONNECTING = -5;
	public static final int PROGRESS_COMPLETED = -6;
	public static final int PROGRESS_ABORTED = -7;

	/**
	 * The base error codes are below 0x2000, so they stay apart from the two masked groups.
	 */
	public static final int ERROR_DEVICE_DISCONNECTED = 0x1000;
	public static final int ERROR_FILE_NOT_FOUND = 0x1001;
	public static final int ERROR_FILE_INVALID = 0x1003;
	public static final int ERROR_FILE_IO_EXCEPTION = 0x1004;
	public static final int ERROR_SERVICE_NOT_FOUND = 0x1006;
	public static final int ERROR_INVALID_RESPONSE = 0x1008;
	public static final int ERROR_FILE_TYPE_UNSUPPORTED = 0x1009;
	/** ORed with the status the bootloader returned */
	public static final int ERROR_REMOTE_MASK = 0x2000;
	/** ORed with the GATT status */
	public static final int ERROR_CONNECTION_MASK = 0x4000;

	/**
	 * The first byte of every control point write. Responses start with OP_CODE_RESPONSE, followed
	 * by the op code they answer.
	 */
	private static final int OP_CODE_START_DFU = 1;
	private static final int OP_CODE_RECEIVE_FIRMWARE_IMAGE = 3;
	private static final int OP_CODE_VALIDATE = 4;
	private static final int OP_CODE_ACTIVATE_AND_RESET = 5;
	private static final int OP_CODE_RESET = 6;
	private static final int OP_CODE_RESPONSE = 0x10;
	private static final int DFU_STATUS_SUCCESS = 1;
	/**
	 * Each packet write carries at most this many bytes. For example, a 1000-byte image takes 50
	 * writes.
	 */
	private static final int MAX_PACKET_SIZE = 20;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTED = 1;
	private static final int STATE_SERVICES_DISCOVERED = 2;
	private static final int STATE_CONNECTING = 3;

	private final Object mLock = new Object();
	/**
	 * Set by the GATT callback. STATE_DISCONNECTED also ends every wait, so a lost link cannot
	 * block the worker.
	 */
	private volatile int mConnectionState;
	/**
	 * Any nonzero value ends every wait. disconnect resets it to 0 so that it can wait for the
	 * link to close.
	 */
	private volatile int mError;
	private volatile boolean mAborted;
	/**
	 * Cleared before each write and set when Android reports that write or descriptor write done.
	 */
	private volatile boolean mRequestCompleted;
	/**
	 * The latest control point notification. It is cleared before each command whose answer is
	 * awaited, so an older response is never taken.
	 */
	private volatile byte[] mResponse;

	public DfuBaseService() {
		super("DfuBaseService");
	}

	private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only ACTION_ABORT counts. The flag is seen the next time the worker enters or leaves
			// a wait.
			if (intent.getIntExtra(EXTRA_ACTION, 0) == ACTION_ABORT) {
				mAborted = true;
				notifyLock();
			}
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				// If discovery cannot even start, the error ends the await for
				// STATE_SERVICES_DISCOVERED.
				if (!gatt.discoverServices()) {
					mError = ERROR_SERVICE_NOT_FOUND;
				}
			} else {
				// A clean disconnect leaves mError at 0; the waiting code then reports
				// ERROR_DEVICE_DISCONNECTED itself.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					mError = ERROR_CONNECTION_MASK | status;
				}
				mConnectionState = STATE_DISCONNECTED;
			}
			// Every state change wakes the worker, which checks its own wait condition again.
			notifyLock();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mConnectionState = STATE_SERVICES_DISCOVERED;
			} else {
				mError = ERROR_CONNECTION_MASK | status;
			}
			notifyLock();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			onRequestCompleted(status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			onRequestCompleted(status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			mResponse = characteristic.getValue();
			notifyLock();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered for the whole life of the service, so an abort can reach every queued upload.
		registerReceiver(mActionReceiver, new IntentFilter(BROADCAST_ACTION));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mActionReceiver);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
		final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
		// Reset for each intent, because the same instance handles queued intents one after
		// another.
		mConnectionState = STATE_DISCONNECTED;
		mError = 0;
		mAborted = false;

		if (intent.getIntExtra(EXTRA_FILE_TYPE, TYPE_APPLICATION) != TYPE_APPLICATION) {
			sendError(ERROR_FILE_TYPE_UNSUPPORTED);
			return;
		}
		final byte[] image;
		try {
			image = readImage(filePath);
		} catch (HexFileValidationException e) {
			sendError(ERROR_FILE_INVALID);
			return;
		} catch (IOException e) {
			// A null or missing path is reported as not found; any other read failure counts as an
			// I/O error.
			sendError(filePath == null || !new File(filePath).exists() ? ERROR_FILE_NOT_FOUND : ERROR_FILE_IO_EXCEPTION);
			return;
		}

		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null) {
			sendError(ERROR_DEVICE_DISCONNECTED);
			return;
		}
		sendProgress(PROGRESS_CONNECTING);
		// Set before connecting, because await returns at once while the state is
		// STATE_DISCONNECTED.
		mConnectionState = STATE_CONNECTING;
		final BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		try {
			upload(gatt, image);
		} catch (UploadAbortedException e) {
			// The flag is cleared so that the waits inside disconnect do not throw again straight
			// away.
			mAborted = false;
			// ask the bootloader to reset and keep the old firmware
			final BluetoothGattService service = gatt.getService(DFU_SERVICE_UUID);
			final BluetoothGattCharacteristic controlPoint = service != null ? service.getCharacteristic(DFU_CONTROL_POINT_UUID) : null;
			// The reset is only written on a live link with the DFU service present, and its
			// completion is not waited for.
			if (controlPoint != null && mConnectionState != STATE_DISCONNECTED) {
				controlPoint.setValue(new byte[] { OP_CODE_RESET });
				gatt.writeCharacteristic(controlPoint);
			}
			disconnect(gatt);
			sendProgress(PROGRESS_ABORTED);
		}
		// Closed on every path that reaches the connection, which releases the GATT client.
		gatt.close();
	}

	/**
	 * Runs the legacy DFU procedure on a GATT connection that is being opened. Sends an error or
	 * the final state itself; throws when the user aborts.
	 */
	private void upload(final BluetoothGatt gatt, final byte[] image) throws UploadAbortedException {
		await(STATE_SERVICES_DISCOVERED);
		// An error, or a link that dropped before services were found, ends the upload here.
		if (mError != 0 || mConnectionState != STATE_SERVICES_DISCOVERED) {
			fail(gatt, mError != 0 ? mError : ERROR_DEVICE_DISCONNECTED);
			return;
		}
		final BluetoothGattService service = gatt.getService(DFU_SERVICE_UUID);
		final BluetoothGattCharacteristic controlPoint = service != null ? service.getCharacteristic(DFU_CONTROL_POINT_UUID) : null;
		final BluetoothGattCharacteristic packet = service != null ? service.getCharacteristic(DFU_PACKET_UUID) : null;
		if (controlPoint == null || packet == null) {
			fail(gatt, ERROR_SERVICE_NOT_FOUND);
			return;
		}
		sendProgress(PROGRESS_STARTING);

		// notifications on the control point carry the bootloader's responses
		gatt.setCharacteristicNotification(controlPoint, true);
		final BluetoothGattDescriptor config = controlPoint.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		// Without the descriptor, notifications are only turned on locally, and nothing is written
		// or waited for.
		if (config != null) {
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mRequestCompleted = false;
			gatt.writeDescriptor(config);
			awaitRequest();
		}

		// start DFU for an application, then the image sizes: soft device, bootloader, application
		mResponse = null;
		controlPoint.setValue(new byte[] { OP_CODE_START_DFU, TYPE_APPLICATION });
		if (!write(gatt, controlPoint)) {
			return;
		}
		// Three little-endian 32-bit sizes; only the application size at bytes 8..11 is set.
		// Example: 1000 bytes (0x3E8) gives E8 03 00 00 there, and zeros elsewhere.
		final byte[] sizes = new byte[12];
		for (int i = 0; i < 4; i++) {
			sizes[8 + i] = (byte) (image.length >> (8 * i));
		}
		// Packet writes expect no response from the device. write() still waits for the write
		// callback before it returns, so only one write is pending at a time.
		packet.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		packet.setValue(sizes);
		if (!write(gatt, packet) || !checkResponse(gatt, OP_CODE_START_DFU)) {
			return;
		}

		mResponse = null;
		if (!writeOpCode(gatt, controlPoint, OP_CODE_RECEIVE_FIRMWARE_IMAGE)) {
			return;
		}
		int lastProgress = -1;
		// The last packet takes what is left. For example, a 1010-byte image ends with a 10-byte
		// packet.
		for (int offset = 0; offset < image.length; offset += MAX_PACKET_SIZE) {
			final byte[] buffer = new byte[Math.min(MAX_PACKET_SIZE, image.length - offset)];
			System.arraycopy(image, offset, buffer, 0, buffer.length);
			packet.setValue(buffer);
			if (!write(gatt, packet)) {
				return;
			}
			// The 100L keeps the product in long arithmetic. Example: after 20 of 1000 bytes the
			// progress is 2, and a percentage is only sent when it changes.
			final int progress = (int) ((offset + buffer.length) * 100L / image.length);
			if (progress != lastProgress) {
				sendProgress(progress);
				lastProgress = progress;
			}
		}
		// The bootloader answers once, after the whole image has arrived.
		if (!checkResponse(gatt, OP_CODE_RECEIVE_FIRMWARE_IMAGE)) {
			return;
		}

		sendProgress(PROGRESS_VALIDATING);
		mResponse = null;
		if (!writeOpCode(gatt, controlPoint, OP_CODE_VALIDATE) || !checkResponse(gatt, OP_CODE_VALIDATE)) {
			return;
		}

		// the device resets at once, so the write may not be acknowledged
		sendProgress(PROGRESS_DISCONNECTING);
		controlPoint.setValue(new byte[] { OP_CODE_ACTIVATE_AND_RESET });
		// The device resets straight after this write, so the write is not waited for. The upload
		// then waits for the link to drop.
		gatt.writeCharacteristic(controlPoint);
		await(STATE_DISCONNECTED);
		gatt.disconnect();
		// The cache is refreshed so that the next connection discovers the services of the new
		// firmware.
		refreshDeviceCache(gatt);
		sendProgress(PROGRESS_COMPLETED);
	}

	private static byte[] readImage(final String filePath) throws IOException {
		if (filePath == null) {
			throw new IOException("no file");
		}
		final File file = new File(filePath);
		// The whole file is read into memory. The length is taken once, so reaching end of file
		// early counts as a failure.
		byte[] image = new byte[(int) file.length()];
		final InputStream is = new FileInputStream(file);
		try {
			int read = 0;
			while (read < image.length) {
				final int count = is.read(image, read, image.length - read);
				if (count < 0) {
					throw new IOException("file shorter than its length");
				}
				read += count;
			}
		} finally {
			is.close();
		}
		// an Intel HEX file is flashed as the binary image that its data records describe
		if (image.length > 0 && image[0] == ':') {
			image = parseHex(new String(image, "US-ASCII"));
		}
		// flash is written in 32-bit words
		if (image.length == 0 || image.length % 4 != 0) {
			throw new HexFileValidationException("The image size must be a positive multiple of 4");
		}
		return image;
	}

	/**
	 * Joins the data records (type 0) of Intel HEX text up to the end record (type 1). A record is
	 * ":" and hex pairs: length, address (2), type, data, checksum; all its bytes sum to 0.
	 */
	private static byte[] parseHex(final String text) throws HexFileValidationException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Records are split on any whitespace, so both LF and CRLF line ends work.
		for (final String line : text.trim().split("\\s+")) {
			// Each pair of hex digits after ':' becomes one byte. An even-length line fails the
			// check below.
			final byte[] record = new byte[(line.length() - 1) / 2];
			int sum = 0;
			try {
				for (int i = 0; i < record.length; i++) {
					record[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
					// Signed bytes are summed, and only the low 8 bits are checked. Example:
					// ":00000001FF" gives 00 00 00 01 FF, which sums to 0, so it is valid and is
					// the end record.
					sum += record[i];
				}
			} catch (NumberFormatException e) {
				throw new HexFileValidationException("Not a HEX record: " + line);
			}
			// A record needs at least 5 bytes, and its length byte must equal the number of data
			// bytes (the bytes minus 5).
			if (line.charAt(0) != ':' || line.length() % 2 == 0 || record.length < 5
					|| (record[0] & 0xFF) != record.length - 5 || (sum & 0xFF) != 0) {
				throw new HexFileValidationException("Invalid HEX record: " + line);
			}
			if (record[3] == 1) {
				break;
			}
			if (record[3] == 0) {
				// The data starts after length, address and type. The address field is not used:
				// data is joined in file order, and other record types are skipped.
				out.write(record, 4, record.length - 5);
			}
		}
		return out.toByteArray();
	}

	private boolean writeOpCode(final BluetoothGatt gatt, final BluetoothGattCharacteristic controlPoint, final int opCode) throws UploadAbortedException {
		controlPoint.setValue(new byte[] { (byte) opCode });
		return write(gatt, controlPoint);
	}

	/**
	 * Writes the characteristic's value and waits until it is sent. Sends an error and returns
	 * false on failure.
	 */
	private boolean write(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) throws UploadAbortedException {
		// Cleared before the write starts, so the completion of an earlier write cannot end this
		// wait.
		mRequestCompleted = false;
		if (!gatt.writeCharacteristic(characteristic)) {
			fail(gatt, ERROR_DEVICE_DISCONNECTED);
			return false;
		}
		awaitRequest();
		// A write ends as a failure if its callback reported an error or the link dropped during
		// the wait.
		if (mError != 0 || mConnectionState == STATE_DISCONNECTED) {
			fail(gatt, mError != 0 ? mError : ERROR_DEVICE_DISCONNECTED);
			return false;
		}
		return true;
	}

	/**
	 * Waits for the bootloader's response {0x10, opCode, status}. Sends an error and returns false
	 * unless it reports success.
	 */
	private boolean checkResponse(final BluetoothGatt gatt, final int opCode) throws UploadAbortedException {
		synchronized (mLock) {
			// Waits until a response arrives, an error is set, or the link drops.
			while (mResponse == null && mError == 0 && mConnectionState != STATE_DISCONNECTED) {
				waitLock();
			}
		}
		final byte[] response = mResponse;
		if (response == null) {
			fail(gatt, mError != 0 ? mError : ERROR_DEVICE_DISCONNECTED);
			return false;
		}
		// Example: after RECEIVE_FIRMWARE_IMAGE, a success response reads 10 03 01.
		if (response.length < 3 || response[0] != OP_CODE_RESPONSE || response[1] != opCode) {
			fail(gatt, ERROR_INVALID_RESPONSE);
			return false;
		}
		if (response[2] != DFU_STATUS_SUCCESS) {
			fail(gatt, ERROR_REMOTE_MASK | response[2]);
			return false;
		}
		return true;
	}

	private void awaitRequest() throws UploadAbortedException {
		synchronized (mLock) {
			// Ends when the write callback arrives, an error is set, or the link drops.
			while (!mRequestCompleted && mError == 0 && mConnectionState != STATE_DISCONNECTED) {
				waitLock();
			}
		}
	}

	/** Waits until the connection reaches the state, fails or is lost. */
	private void await(final int state) throws UploadAbortedException {
		synchronized (mLock) {
			// Also returns on error or disconnect, so callers check mConnectionState and mError
			// afterwards.
			while (mConnectionState != state && mConnectionState != STATE_DISCONNECTED && mError == 0) {
				waitLock();
			}
		}
	}

	private void waitLock() throws UploadAbortedException {
		// Abort is checked before and after each wait, so it interrupts any blocking step. A
		// thread interrupt counts as an abort as well.
		if (mAborted) {
			throw new UploadAbortedException();
		}
		try {
			mLock.wait();
		} catch (InterruptedException e) {
			throw new UploadAbortedException();
		}
		if (mAborted) {
			throw new UploadAbortedException();
		}
	}

	private void notifyLock() {
		// The lock is taken so that a wake-up cannot slip in between a waiter's condition check
		// and its wait.
		synchronized (mLock) {
			mLock.notifyAll();
		}
	}

	private void onRequestCompleted(final int status) {
		// A failed status sets the error and still marks the request done, so the wait ends either
		// way.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			mError = ERROR_CONNECTION_MASK | status;
		}
		mRequestCompleted = true;
		notifyLock();
	}

	private void fail(final BluetoothGatt gatt, final int error) {
		// The disconnect comes first, so the error is broadcast only after the link is down or the
		// wait has given up.
		disconnect(gatt);
		sendError(error);
	}

	private void disconnect(final BluetoothGatt gatt) {
		if (mConnectionState != STATE_DISCONNECTED) {
			// The error to report has already been passed to fail. Clearing it lets await wait for
			// the real disconnect instead of returning at once.
			mError = 0;
			gatt.disconnect();
			try {
				await(STATE_DISCONNECTED);
			} catch (UploadAbortedException e) {
				// already leaving
			}
		}
		refreshDeviceCache(gatt);
	}

	/** Drops the cached services: the device shows other ones after leaving the bootloader. */
	private static void refreshDeviceCache(final BluetoothGatt gatt) {
		try {
			// refresh is not part of the public BluetoothGatt API, so it is called by reflection
			// and any failure is ignored.
			gatt.getClass().getMethod("refresh").invoke(gatt);
		} catch (Exception e) {
			// not available on this platform
		}
	}

	private void sendProgress(final int progress) {
		final Intent broadcast = new Intent(BROADCAST_PROGRESS);
		// Receivers read the value from EXTRA_DATA: a percentage or a PROGRESS_* state.
		broadcast.putExtra(EXTRA_DATA, progress);
		sendBroadcast(broadcast);
	}

	private void sendError(final int error) {
		final Intent broadcast = new Intent(BROADCAST_ERROR);
		// Receivers read the error code from EXTRA_DATA: an ERROR_* value, possibly with a mask
		// bit set.
		broadcast.putExtra(EXTRA_DATA, error);
		sendBroadcast(broadcast);
	}
}
