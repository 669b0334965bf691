/*
 * Drives the watch connecting service and the firmware update service under Robolectric, with the
 * shared Watch fixture playing the watch, and checks the byte-level rules they keep. Outgoing
 * commands are cut into packets led by a sequence byte, and incoming frames count only when their
 * checksum holds. Synchronized ride bytes are parsed into records, a GATT error leads to exactly
 * one reconnect, and a firmware update checks its hex file and can be aborted. Most tests call
 * connect first so the service holds a live link before broadcasts reach it. Results are read back
 * from the values Watch records as written, from the app's recorded broadcasts and from toasts.
 */
package com.talletia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Looper;

import com.talletia.Talletia.R;
import com.talletia.model.RecordModel;
import com.talletia.service.TalletiaFirmwareUpdateService;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.BleCmdTools;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the watch jobs rest on: packets, frames and their checksum, synchronized rides,
 * reconnecting after a GATT error, and the firmware update's file and abort.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchProtocolTest {
	/**
	 * Rebuilt for every test; exposes the app, adapter, device, GATT and the values written to
	 * them, which the assertions read back.
	 */
	private Watch watch;

	@Before
	public void setUp() {
		watch = new Watch();
	}

	private void connect() {
		// The service must be started first so that it has opened a connection; only then can
		// Watch.connect complete it.
		watch.service(new Intent(watch.app, TalletiaWatchConnectingService.class).setAction("Talletia.Action.Ble.Connect")
				.putExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS, Watch.ADDRESS));
		watch.connect();
	}

	@Test
	public void splitsCommandsInto19BytePacketsWithASequenceByte() {
		connect();
		// A 13-character title gives a 19-byte message that fits one packet; a 20-character title
		// gives 26 bytes, which needs two.
		for (String title : new String[] { "0123456789abc", "0123456789abcdefghij" }) {
			watch.app.sendBroadcast(new Intent("Talletia.Action.Notify.Message").putExtra("event", 1).putExtra("title", title));
		}
		// Three packets: one for the first message and two for the second.
		List<byte[]> packets = watch.written(3);
		byte[] whole = BleCmdTools.createMessage(1, "0123456789abc".getBytes(StandardCharsets.US_ASCII));
		assertEquals(19, whole.length);
		// Each packet is one sequence byte followed by up to 19 message bytes, so byte 0 is
		// dropped before comparing.
		assertArrayEquals(whole, Arrays.copyOfRange(packets.get(0), 1, 20));
		assertEquals(1, packets.get(0)[0]);
		byte[] split = BleCmdTools.createMessage(1, "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII));
		assertEquals(20, packets.get(1).length);
		assertEquals(8, packets.get(2).length);
		// This is the third packet sent overall but carries sequence 2, so numbering starts again
		// with each command.
		assertEquals(2, packets.get(2)[0]);
		// 19 bytes from the 20-byte packet plus 7 from the 8-byte one rebuild the 26-byte message.
		assertArrayEquals(split, concat(Arrays.copyOfRange(packets.get(1), 1, 20), Arrays.copyOfRange(packets.get(2), 1, 8)));
	}

	@Test
	public void aRefusedWriteDropsOnlyItsCommand() throws InterruptedException {
		connect();
		// Every characteristic write now reports a failure, so the first message cannot go out.
		shadowOf(watch.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
		watch.app.sendBroadcast(new Intent("Talletia.Action.Notify.Message").putExtra("event", 1).putExtra("title", "busy"));
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep gives work outside the main looper time to give up on the refused command
		// before writes succeed again.
		Thread.sleep(300);
		shadowOf(watch.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
		watch.app.sendBroadcast(new Intent("Talletia.Action.Notify.Message").putExtra("event", 1).putExtra("title", "0123456789abc"));
		byte[] whole = BleCmdTools.createMessage(1, "0123456789abc".getBytes(StandardCharsets.US_ASCII));
		// The first recorded write is the second message, so the refused command was dropped, not
		// queued ahead of it.
		assertArrayEquals(whole, Arrays.copyOfRange(watch.written(1).get(0), 1, 20));
	}

	private static byte[] concat(byte[] first, byte[] second) {
		// copyOf pads the new array with zeros, and arraycopy then fills that tail with the second
		// array.
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}

	@Test
	public void readsOnlyWatchFramesWhoseChecksumHolds() {
		connect();
		byte[] broken = Watch.frame(0x86, new byte[] { 1 });
		// Altering byte 3 makes the frame disagree with its checksum.
		broken[3] = 0;
		watch.notify(watch.data, broken);
		shadowOf(Looper.getMainLooper()).idle();
		// No broadcast at all means the bad frame was ignored, not read with wrong values.
		assertTrue(sent("Talletia.Action.Ble.Pedsteal.State.Change").isEmpty());

		watch.send(0x86, new byte[] { 1 });
		// Little-endian int duration, then float distance and float speed; 600, 3200 and 21.5 come
		// back unchanged as extras.
		watch.send(0x87, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(600).putFloat(3200f).putFloat(21.5f).array());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sent("Talletia.Action.Ble.Pedsteal.State.Change").get(0).getBooleanExtra("state", false));
		Intent ride = sent("Talletia.Action.Ble.Cycling.Data.Notify").get(0);
		assertEquals(600, ride.getIntExtra("duration", 0));
		assertEquals(3200f, ride.getFloatExtra("distance", 0), 0);
		assertEquals(21.5f, ride.getFloatExtra("speed", 0), 0);
	}

	/**
	 * Keeps, in send order, the broadcasts recorded on the shadow application that carry the given
	 * action.
	 */
	private List<Intent> sent(String action) {
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : shadowOf(watch.app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				sent.add(intent);
			}
		}
		return sent;
	}

	@Test
	public void parsesSynchronizedRidesUntilAHeaderDisagreesWithItsPoints() {
		byte[] ride = WatchTest.ride();
		// Two whole rides, then bytes 24 to 59 of a third: a 36-byte header with no points ahead
		// of it, so parsing stops after two records.
		byte[] data = concat(concat(ride, ride), Arrays.copyOfRange(ride, 24, 60));
		ArrayList<RecordModel> records = BleCmdTools.parseSynchronizeData(data);
		assertEquals(2, records.size());
		RecordModel record = records.get(1);
		assertEquals(12500, record.distance);
		assertEquals(5400, record.duration);
		assertEquals(8.5f, record.maxSpeed, 0);
		// The header's start and end times lie 1 h 30 min apart, which matches the stored duration
		// of 5400 s.
		assertEquals(5400, (record.endTime - record.startTime) / 1000);
		// Each point is three floats, the first followed by lat and lon, so point 1 reads 24.49
		// and 118.09.
		assertEquals(24.49, record.track.get(1).lat, 1e-5);
		assertEquals(118.09, record.track.get(1).lon, 1e-5);
	}

	@Test
	public void reconnectsOnceAfterAGattErrorThenGivesUp() {
		// Replaces the discovered service in slot 1 with one under a random UUID, so the expected
		// service cannot be found.
		watch.services[1] = new BluetoothGattService(UUID.randomUUID(), 0);
		connect();
		// The second connect completes the GATT that the service opens after the first one fails.
		watch.connect();
		AppStart.runUntil(() -> ShadowToast.getLatestToast() != null, 5000);
		assertEquals(watch.app.getString(R.string.ble_device_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(shadowOf(watch.device).getBluetoothGatts().get(0)).isClosed());
		// The first GATT is closed and only two were ever made: one retry, then the unsupported
		// toast instead of a third.
		assertEquals(2, shadowOf(watch.device).getBluetoothGatts().size());
	}

	private void update(String firmware) throws IOException {
		File file = File.createTempFile("watch", ".hex");
		// Intel HEX is ASCII text; in ":0400000001020304F2" the bytes 04+00+00+00+01+02+03+04 sum
		// to 0x0E, and 0x100 − 0x0E gives the checksum F2.
		Files.write(file.toPath(), firmware.getBytes(StandardCharsets.US_ASCII));
		Intent intent = new Intent(watch.app, TalletiaFirmwareUpdateService.class)
				.putExtra("com.talletia.dfu.extra.EXTRA_DEVICE_ADDRESS", Watch.ADDRESS)
				.putExtra("com.talletia.dfu.extra.EXTRA_FILE_TYPE", 4)
				.putExtra("com.talletia.dfu.extra.EXTRA_FILE_PATH", file.getPath());
		Robolectric.buildService(TalletiaFirmwareUpdateService.class, intent).create().startCommand(0, 1);
	}

	private int last(String action) {
		List<Intent> sent = sent(action);
		// Yields 0 until a matching broadcast exists, so runUntil conditions can be polled before
		// the first one.
		return sent.isEmpty() ? 0 : sent.get(sent.size() - 1).getIntExtra("com.talletia.dfu.extra.EXTRA_DATA", 0);
	}

	@Test
	public void abortsAFirmwareUpdateOnRequest() throws IOException {
		watch.answer = false;
		update(":0400000001020304F2\r\n:00000001FF\r\n");
		watch.connect();
		AppStart.runUntil(() -> watch.dfu.size() == 2, 5000);
		// The second DFU write holds three little-endian ints, the last being 4: the data byte
		// count of the file's only data record.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0 }, watch.dfu.get(1));
		watch.app.sendBroadcast(new Intent("com.talletia.dfu.broadcast.BROADCAST_ACTION")
				.putExtra("com.talletia.dfu.extra.EXTRA_ACTION", 2));
		AppStart.runUntil(() -> last("com.talletia.dfu.broadcast.BROADCAST_PROGRESS") == -7, 5000);
		// After the abort the value 6 is written to the DFU fixture and the GATT is closed.
		assertArrayEquals(new byte[] { 6 }, watch.dfu.get(2));
		assertTrue(shadowOf(watch.gatt).isClosed());
	}

	@Test
	public void refusesAFirmwareFileWithABrokenRecord() throws IOException {
		// F3 is one off from the correct F2, so the record's checksum fails.
		update(":0400000001020304F3\r\n:00000001FF\r\n");
		AppStart.runUntil(() -> last("com.talletia.dfu.broadcast.BROADCAST_ERROR") == 0x1003, 5000);
		// No GATT was ever created, so the file is checked before any connection to the watch.
		assertFalse(shadowOf(watch.device).getBluetoothGatts().iterator().hasNext());
	}
}
