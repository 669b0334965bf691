/*
 * Walks the watch features as a user would, from MainActivity through settings into the watch hub,
 * with Watch playing the device through the Bluetooth shadows. A test starts
 * TalletiaWatchConnectingService, either directly or with the intent the app started, and lets
 * Watch.connect complete the link. It then clicks through screens and dialogs and checks the bytes
 * written to the watch, broadcasts, preferences, notifications and stored rows. fromSettings and
 * fromHub chain the navigation, and nextService skips bind intents so that only commands are
 * checked. Robolectric only records the services an app starts, so each recorded command intent is
 * fed to the service controller with startCommand before its effects can be seen.
 */
package com.talletia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.Talletia.SettingsActivity;
import com.talletia.Talletia.WatchConnectingActivity;
import com.talletia.Talletia.WatchGuideActivity;
import com.talletia.Talletia.WatchMessageActivity;
import com.talletia.Talletia.WatchSettingActivity;
import com.talletia.Talletia.WatchStyleActivity;
import com.talletia.Talletia.WatchSynchronizeActivity;
import com.talletia.Talletia.WatchUserInformationActivity;
import com.talletia.db.Constants;
import com.talletia.db.TalletiaProvider;
import com.talletia.model.LoginModel;
import com.talletia.service.ICyclingConnection;
import com.talletia.service.TalletiaCyclingService;
import com.talletia.service.TalletiaFirmwareUpdateService;
import com.talletia.service.TalletiaNotificationListenerService;
import com.talletia.service.TalletiaSyncService;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.BleCmdTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.view.MyScrollView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The watch jobs from the settings row on, with the watch played through the Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
	/**
	 * Rebuilt for each test, so no link or recorded writes carry over between tests.
	 */
	private Watch watch;

	@Before
	public void setUp() {
		watch = new Watch();
	}

	/** From the app's start opens settings and its row "Talletia watch"; follows the screen it starts. */
	private <T extends Activity> T fromSettings(Class<T> type) {
		// Each click only records the activity it started; that intent is handed to
		// AppStart.follow to get the next screen.
		MainActivity main = AppStart.launchToMain().get();
		main.findViewById(R.id.activity_main_settings).performClick();
		SettingsActivity settings = AppStart.follow(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).get();
		settings.findViewById(R.id.activity_settings_talletia_watch).performClick();
		// The screen depends on the saved binding: with no bound device the row opens
		// WatchConnectingActivity, and with one it opens WatchSettingActivity.
		return AppStart.follow(type, shadowOf(settings).getNextStartedActivity()).get();
	}

	/** The next service intent the app started, leaving out its bindService intents. */
	private Intent nextService() {
		Intent intent;
		do {
			intent = shadowOf(watch.app).getNextStartedService();
		} while (intent.getAction() == null && intent.getComponent().getClassName().endsWith("ConnectingService"));
		return intent;
	}

	/** A bound watch, connected through the service as the app starts it. */
	private ServiceController<TalletiaWatchConnectingService> connected() {
		SharedPreferencesTools.saveBoundDevice(watch.app, Watch.ADDRESS);
		// Marking the guide as shown keeps the hub from opening it over the screens a test walks
		// to.
		SharedPreferencesTools.setWatchGuideShown(watch.app);
		ServiceController<TalletiaWatchConnectingService> service = watch.service(new Intent(watch.app,
				TalletiaWatchConnectingService.class).setAction("Talletia.Action.Ble.Connect")
				.putExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS, Watch.ADDRESS));
		watch.connect();
		// The controller is returned so later command intents can be fed to the same service
		// instance.
		return service;
	}

	@Test
	public void bindsAWatchFoundByTheScan() {
		// Nothing is bound yet, so the settings row opens the scan screen.
		WatchConnectingActivity connecting = fromSettings(WatchConnectingActivity.class);
		connecting.findViewById(R.id.activity_watch_connect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Hands the fixture device, with RSSI −60 and an empty scan record, to the one registered
		// LE scan callback.
		shadowOf(watch.adapter).getSingleLeScanCallback().onLeScan(watch.device, -60, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.list);
		// Clicking position 1 of the dialog's list picks the scanned watch.
		list.performItemClick(null, 1, 1);

		assertEquals(Watch.ADDRESS, SharedPreferencesTools.getBoundDevice(watch.app));
		// Binding saves the address and starts the Connect command for it, then opens the hub and
		// finishes the scan screen.
		Intent service = nextService();
		assertEquals("Talletia.Action.Ble.Connect", service.getAction());
		assertEquals(Watch.ADDRESS, service.getStringExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS));
		assertEquals(WatchSettingActivity.class.getName(),
				shadowOf(connecting).getNextStartedActivity().getComponent().getClassName());
		assertTrue(connecting.isFinishing());
	}

	@Test
	public void keepsTheBoundWatchConnectedWhileBluetoothIsOn() {
		SharedPreferencesTools.saveBoundDevice(watch.app, Watch.ADDRESS);
		watch.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<TalletiaWatchConnectingService> service = watch.service(nextService());
		watch.connect();

		NotificationManager notifications = (NotificationManager) watch.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// While connected there is exactly one notification, and tapping it opens the hub.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals(WatchSettingActivity.class.getName(), shadowOf(shadowOf(notifications).getAllNotifications()
				.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		Intent state = last("Talletia.Action.Ble.Connect.State.Change");
		assertTrue(state.getBooleanExtra("connect", false));
		// The connect-state broadcast carries the fixture watch's version: code 19, name "V1.9".
		assertEquals(19, state.getIntExtra("version_code", 0));
		assertEquals("V1.9", state.getStringExtra("version_name"));

		watch.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		Intent off = nextService();
		assertEquals("Talletia.Action.Ble.Disconnect", off.getAction());
		service.withIntent(off).startCommand(0, 2);
		AppStart.runUntil(() -> shadowOf(watch.gatt).isClosed(), 5000);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		// The default of true makes a broadcast missing its extra fail as well.
		assertTrue(!last("Talletia.Action.Ble.Connect.State.Change").getBooleanExtra("connect", true));
	}

	@Test
	public void hubShowsTheWatchThenTheGuideThenAsksForNotificationAccess() {
		// The guide flag is left unset, so the hub opens the guide for a result.
		SharedPreferencesTools.saveBoundDevice(watch.app, Watch.ADDRESS);
		watch.service(new Intent(watch.app, TalletiaWatchConnectingService.class).setAction("Talletia.Action.Ble.Connect")
				.putExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS, Watch.ADDRESS));
		WatchSettingActivity hub = fromSettings(WatchSettingActivity.class);
		TextView version = hub.findViewById(R.id.activity_watch_setting_version);
		// The version stays empty until the link is up; Watch.connect fills it in, so the hub
		// follows the connection state.
		assertEquals("", version.getText().toString());
		watch.connect();
		assertEquals("V1.9", version.getText().toString());

		Intent guide = shadowOf(hub).getNextStartedActivityForResult().intent;
		WatchGuideActivity guideScreen = AppStart.follow(WatchGuideActivity.class, guide).get();
		// Opening the guide marks it shown, so it is offered only once.
		assertTrue(SharedPreferencesTools.isWatchGuideShown(watch.app));
		guideScreen.findViewById(R.id.activity_watch_guide_skip_button).performClick();
		assertTrue(guideScreen.isFinishing());
		// A canceled guide result leads the hub to ask for notification access in a dialog, whose
		// positive button opens the listener settings.
		shadowOf(hub).receiveResult(guide, Activity.RESULT_CANCELED, null);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
				shadowOf(hub).getNextStartedActivity().getAction());
	}

	/** Taps a button of the dialog on screen. */
	private static void click(int which) {
		// Idling first lets the posted dialog show; idling afterwards runs the work the tap
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T fromHub(int row, Class<T> type) {
		WatchSettingActivity hub = fromSettings(WatchSettingActivity.class);
		hub.findViewById(row).performClick();
		return AppStart.follow(type, shadowOf(hub).getNextStartedActivity()).get();
	}

	@Test
	public void reconnectsADisconnectedWatchFromTheHub() {
		SharedPreferencesTools.saveBoundDevice(watch.app, Watch.ADDRESS);
		SharedPreferencesTools.setWatchGuideShown(watch.app);
		// Created with no action, the service never connects, so the hub sees a disconnected
		// watch.
		ServiceController<TalletiaWatchConnectingService> service = watch
				.service(new Intent(watch.app, TalletiaWatchConnectingService.class));
		WatchSettingActivity hub = fromSettings(WatchSettingActivity.class);
		// While disconnected, the synchronize row shows a reconnect dialog instead of opening its
		// screen.
		hub.findViewById(R.id.activity_watch_setting_synchronize).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.fragment_watch_reconnect).performClick();
		Intent reconnect = nextService();
		assertEquals("Talletia.Action.Ble.Reconnect", reconnect.getAction());
		service.withIntent(reconnect).startCommand(0, 2);
		watch.connect();
		// Once the Reconnect command has run and the link is up, the dialog is dismissed.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void setsTheUserInformationOnTheWatch() {
		connected();
		WatchUserInformationActivity info = fromHub(R.id.activity_watch_setting_information,
				WatchUserInformationActivity.class);
		RadioButton height = info.findViewById(R.id.activity_watch_userinfo_radio_height);
		assertEquals("182", height.getText().toString());
		height.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A tap alone leaves the height at 182 even after 100 ms; only scrolling the picker to 0.5
		// changes it, to 165.
		assertEquals("182", height.getText().toString());
		((MyScrollView) info.findViewById(R.id.activity_watch_user_info_scroll_layout)).scrollTo(0.5f);
		assertEquals("165", height.getText().toString());
		info.findViewById(R.id.activity_watch_userinfo_save_btn).performClick();

		// After sequence 1, length 7 and command 0x31, the chosen height 165 sits at byte 4 of the
		// written packet.
		assertArrayEquals(new byte[] { 1, 7, 0x31, 1, (byte) 165, 65, (byte) 0xC6, 7 },
				Arrays.copyOf(watch.written(1).get(0), 8));
		assertTrue(info.isFinishing());
	}

	@Test
	public void previewsAndSavesTheWatchFace() {
		connected();
		WatchStyleActivity style = fromHub(R.id.activity_watch_setting_style, WatchStyleActivity.class);
		style.findViewById(R.id.activity_watch_style_right_arrow).performClick();
		style.findViewById(R.id.activity_watch_style_save_btn).performClick();

		// Only one arrow tap happens, so the first preview write, face 2, comes from opening the
		// screen. The arrow previews face 3 with 0x34, and saving sends 0x35 with face 3.
		List<byte[]> written = watch.written(3);
		assertArrayEquals(new byte[] { 1, 3, 0x34, 2 }, Arrays.copyOf(written.get(0), 4));
		assertArrayEquals(new byte[] { 1, 3, 0x34, 3 }, Arrays.copyOf(written.get(1), 4));
		assertArrayEquals(new byte[] { 1, 3, 0x35, 3 }, Arrays.copyOf(written.get(2), 4));
	}

	@Test
	public void theWatchFaceScreenWaitsForItsService() {
		// Binding to the connecting service fails, so the screen never gets its service; taps,
		// back and save must still work, and save finishes the screen.
		shadowOf(watch.app).declareComponentUnbindable(new ComponentName(watch.app, TalletiaWatchConnectingService.class));
		WatchStyleActivity style = Robolectric.buildActivity(WatchStyleActivity.class).setup().get();
		style.findViewById(R.id.activity_watch_style_right_arrow).performClick();
		style.onBackPressed();
		style.findViewById(R.id.activity_watch_style_save_btn).performClick();
		assertTrue(style.isFinishing());
	}

	/** One ride with two points as the watch keeps it: points, then the header that closes them. */
	static byte[] ride() {
		// 60 little-endian bytes: two points of three floats (24 bytes) come first. Then an int, a
		// year short and six bytes for the start, the same layout for the end 1 h 30 min later,
		// max speed 8.5, distance 12500, duration 5400 and 24, the length of the point bytes.
		ByteBuffer ride = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
		ride.putFloat(5.5f).putFloat(24.48f).putFloat(118.08f).putFloat(6f).putFloat(24.49f).putFloat(118.09f);
		ride.putInt(0x12345678).putShort((short) 2026).put(new byte[] { 12, 15, 8, 0, 0, 0 });
		ride.putShort((short) 2026).put(new byte[] { 12, 15, 9, 30, 0, 0 });
		return ride.putFloat(8.5f).putFloat(12500f).putInt(5400).putInt(24).array();
	}

	@Test
	public void synchronizesRidesFromTheWatchIntoTheLocalRecords() throws Exception {
		Robolectric.setupContentProvider(TalletiaProvider.class, Constants.AUTHORITY);
		// RideTest supplies the prepared state, a logged-in user and a running sync service whose
		// uploads are checked at the end.
		RideTest.prepare();
		LoginModel me = RideTest.login();
		ServiceController<TalletiaSyncService> uploads = RideTest.sync(null);
		connected();
		WatchSynchronizeActivity sync = fromHub(R.id.activity_watch_setting_synchronize, WatchSynchronizeActivity.class);
		// Opening the sync screen makes its first write a command with code 0x32 at byte 2.
		assertEquals(0x32, watch.written(1).get(0)[2]);
		byte[] ride = ride();
		// A 0x83 frame announces the total length, 60, as a little-endian int.
		watch.send(0x83, new byte[] { (byte) ride.length, 0, 0, 0 });
		// 60 bytes go out as 16, 16, 16 and 12, each in a packet of [length][index from
		// 1][data][check][0xFE]; the last packet is 12 + 4 = 16 bytes.
		for (int offset = 0; offset < ride.length; offset += 16) {
			int length = Math.min(16, ride.length - offset);
			byte[] packet = new byte[length + 4];
			packet[0] = (byte) length;
			packet[1] = (byte) (offset / 16 + 1);
			System.arraycopy(ride, offset, packet, 2, length);
			// The check byte is BleCmdTools.xor over the length, index and data bytes that precede
			// it.
			packet[length + 2] = (byte) BleCmdTools.xor(packet, length + 2);
			packet[length + 3] = (byte) 0xFE;
			watch.notify(watch.data, packet);
		}
		// A 0x85 frame closes the transfer.
		watch.send(0x85, new byte[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = sync.findViewById(R.id.activity_watch_synchronize_list);
		AppStart.runUntil(() -> list.getAdapter().getCount() == 1, 5000);
		// Once the list shows the ride, the app's second write is command 0x33 with bytes 1, 1.
		assertArrayEquals(new byte[] { 1, 4, 0x33, 1, 1 }, Arrays.copyOf(watch.written(2).get(1), 5));

		// The title bar's right button stores the listed records and finishes the screen.
		sync.findViewById(R.id.content_title_right_btn).performClick();
		AppStart.runUntil(sync::isFinishing, 5000);
		shadowOf(Looper.getMainLooper()).idle();
		try (Cursor rows = watch.app.getContentResolver().query(Constants.Track.URI, new String[] { "distance",
				"duration", "track" }, null, null, null)) {
			assertTrue(rows.moveToFirst());
			assertEquals(12500, rows.getInt(0));
			assertEquals(5400, rows.getInt(1));
			// The stored track holds both points of the ride.
			assertEquals(2, new JSONArray(rows.getString(2)).length());
			assertFalse(rows.moveToNext());
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
		// B2: the running sync service queues the record and uploads it on Wi-Fi.
		Intent upload;
		do {
			upload = nextService();
		} while (!"Talletia.Action.Watch.Record.Sync".equals(upload.getAction()));
		uploads.withIntent(upload).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, TimelineTest.post("/getRideTracksTimeLine", me.token, new JSONObject().put("filter_type", 0)
				.put("uid", me.userinfo.uid)).getJSONArray("tracks").length());
	}

	@Test
	public void mirrorsARideOnTheWatchAndRidesOnItsSensor() throws RemoteException {
		Robolectric.setupContentProvider(TalletiaProvider.class, Constants.AUTHORITY);
		// The binder comes from the connected service; the cycling service is started as well, so
		// readings from the watch have somewhere to go.
		TalletiaWatchConnectingService.WatchConnectingBinder binder =
				(TalletiaWatchConnectingService.WatchConnectingBinder) connected().get().onBind(null);
		ServiceController<TalletiaCyclingService> cycling = Robolectric.buildService(TalletiaCyclingService.class).create();
		ICyclingConnection.Stub.asInterface(cycling.get().onBind(null)).startCycling();
		binder.startCycling();
		binder.updateCyclingDuration(60);
		binder.updateCyclingLocation(1500, 5.5f, 118.08f, 24.48f);
		binder.endCycling();
		// Five writes: 0x21 from startCycling, 0x23 from the duration, and 0x24 from the location,
		// which spans two packets. The fourth write is that second packet, with sequence 2, and
		// 0x22 comes from endCycling.
		List<byte[]> written = watch.written(5);
		assertEquals(0x21, written.get(0)[2]);
		assertEquals(0x23, written.get(1)[2]);
		assertEquals(0x24, written.get(2)[2]);
		assertEquals(2, written.get(3)[0]);
		assertEquals(0x22, written.get(4)[2]);

		watch.send(0x86, new byte[] { 1 });
		watch.send(0x87, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(600).putFloat(3200f).putFloat(21.5f).array());
		shadowOf(Looper.getMainLooper()).idle();
		Intent ride = last("Talletia.Action.Cycling.Distance.Change");
		// The 3200 float distance from the 0x87 frame comes back as an int in the cycling distance
		// broadcast.
		assertEquals(3200, ride.getIntExtra("distance", 0));
		assertEquals(21.5f, ride.getFloatExtra("speed", 0), 0);
		// Destroying the cycling service ends the ride it started.
		cycling.destroy();
	}

	@Test
	public void forwardsCallsAndChosenNotificationsToTheWatch() {
		connected();
		WatchSettingActivity hub = fromSettings(WatchSettingActivity.class);
		hub.findViewById(R.id.activity_watch_setting_message).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		// The message row first asks for notification access; the positive button opens the
		// listener settings for a result.
		Intent access = shadowOf(hub).getNextStartedActivityForResult().intent;
		Settings.Secure.putString(hub.getContentResolver(), "enabled_notification_listeners",
				new ComponentName(hub, TalletiaNotificationListenerService.class).flattenToString());
		shadowOf(hub).receiveResult(access, Activity.RESULT_OK, null);
		WatchMessageActivity messages = AppStart.follow(WatchMessageActivity.class,
				shadowOf(hub).getNextStartedActivity()).get();
		((CompoundButton) messages.findViewById(R.id.activity_watch_msg_qq)).performClick();
		// Its switch is turned off by the tap, so that package's notifications must not reach the
		// watch.
		assertFalse(SharedPreferencesTools.getQQMessageEnable(watch.app));

		TalletiaNotificationListenerService listener = Robolectric
				.buildService(TalletiaNotificationListenerService.class).create().get();
		shadowOf((TelephonyManager) watch.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000000");
		listener.onNotificationPosted(notification("com.tencent.mobileqq", "QQ群"));
		listener.onNotificationPosted(notification("com.tencent.mm", "张三"));
		shadowOf(Looper.getMainLooper()).idle();

		// Three writes: command 0x02, a message with event 0 carrying the ringing number, and one
		// with event 2 carrying the title. The switched-off package wrote nothing.
		List<byte[]> written = watch.written(3);
		assertEquals(0x02, written.get(0)[2]);
		assertEquals("13800000000", text(written.get(1), 0));
		assertEquals("张三", text(written.get(2), 2));
	}

	private StatusBarNotification notification(String app, String title) {
		Notification notification = new Notification();
		// The title goes under the extras key the listener reads as the notification title.
		notification.extras.putString("android.title", title);
		return new StatusBarNotification(app, app, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0);
	}

	/** The title of a message packet [seq][length][0x01][event][title][crc][0xFF] for the event. */
	private static String text(byte[] packet, int event) {
		assertEquals(0x01, packet[2]);
		assertEquals(event, packet[3]);
		// Titles reach the watch as GB2312 bytes, so they are decoded with that charset.
		return new String(packet, 4, packet.length - 7, Charset.forName("gb2312"));
	}

	@Test
	public void updatesTheWatchFirmware() {
		ServiceController<TalletiaWatchConnectingService> service = connected();
		WatchSettingActivity hub = fromSettings(WatchSettingActivity.class);
		hub.findViewById(R.id.activity_watch_setting_update).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		Intent enter = nextService();
		assertEquals("Talletia.Action.Ble.DFU.Connect", enter.getAction());
		// Running DFU.Connect writes {1, 4} to the DFU fixture, closes the watch GATT and then
		// starts the update service.
		service.withIntent(enter).startCommand(0, 2);
		AppStart.runUntil(() -> shadowOf(watch.app).peekNextStartedService() != null, 5000);
		assertArrayEquals(new byte[] { 1, 4 }, watch.dfu.get(0));
		assertTrue(shadowOf(watch.gatt).isClosed());

		Intent update = nextService();
		assertEquals(TalletiaFirmwareUpdateService.class.getName(), update.getComponent().getClassName());
		Robolectric.buildService(TalletiaFirmwareUpdateService.class, update).create().startCommand(0, 1);
		watch.connect();
		AppStart.runUntil(() -> "升级完成".equals(ShadowToast.getTextOfLatestToast()), 5000);
		int sent = 0;
		// The values between the first four DFU writes and the last two add up to the 64 bytes
		// that were sent.
		for (byte[] value : watch.dfu.subList(4, watch.dfu.size() - 2)) {
			sent += value.length;
		}
		assertEquals(64, sent);
		// After the update the app starts a Connect command again to bring back the normal link.
		assertEquals("Talletia.Action.Ble.Connect", nextService().getAction());
	}

	@Test
	public void aFailedFirmwareUpdateClosesItsDialog() {
		connected();
		WatchSettingActivity hub = fromSettings(WatchSettingActivity.class);
		hub.findViewById(R.id.activity_watch_setting_update).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		hub.sendBroadcast(new Intent("com.talletia.dfu.broadcast.BROADCAST_ERROR")
				.putExtra("com.talletia.dfu.extra.EXTRA_DATA", 0x1000));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		assertEquals(hub.getString(R.string.dfu_status_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unbindsTheWatch() {
		ServiceController<TalletiaWatchConnectingService> service = connected();
		WatchSettingActivity hub = fromSettings(WatchSettingActivity.class);
		hub.findViewById(R.id.activity_watch_setting_unbind).performClick();
		click(DialogInterface.BUTTON_POSITIVE);

		// Unbinding clears the saved address to an empty string and sends the user back to the
		// scan screen.
		assertEquals("", SharedPreferencesTools.getBoundDevice(watch.app));
		assertTrue(hub.isFinishing());
		assertEquals(WatchConnectingActivity.class.getName(),
				shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		// The command the unbind started is fed to the service, which then closes the GATT.
		service.withIntent(nextService()).startCommand(0, 2);
		AppStart.runUntil(() -> shadowOf(watch.gatt).isClosed(), 5000);
	}

	private Intent last(String action) {
		List<Intent> sent = shadowOf(watch.app).getBroadcastIntents();
		// Searching from the end returns the newest broadcast with the action; none at all fails
		// with the action in the message.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		throw new AssertionError("no broadcast " + action);
	}
}
