/*
 * Drives the ride-recording flow end to end under Robolectric: a user is registered, the cycling
 * service is bound, the ride screen is fed simulated GPS fixes, and the finished ride goes through
 * the record editor to the sync service and back from the server. Static helpers hold the shared
 * state: the application in app, and the last network answer in result. prepare runs before every
 * test, so GPS, the media store provider and Wi-Fi are set up anew each time. Most helpers end by
 * idling the main looper so posted work and callbacks run before the next assertion.
 */
package com.talletia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talletia.Talletia.CyclingActivity;
import com.talletia.Talletia.CyclingPhotoAddActivity;
import com.talletia.Talletia.CyclingRecordEditActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.db.Constants;
import com.talletia.model.LoginModel;
import com.talletia.model.RecordModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.NetworkRequest;
import com.talletia.network.json.GetTrackDetailRequest;
import com.talletia.network.json.GetTrackListRequest;
import com.talletia.network.json.GetVerifyCodeRequest;
import com.talletia.network.json.RegisterRequest;
import com.talletia.service.TalletiaCyclingService;
import com.talletia.service.TalletiaSyncService;
import com.talletia.tools.SharedPreferencesTools;

import com.amap.api.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Ride recording: the cycling service, the ride screen, the record editor and the upload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RideTest.CityGeocoder.class)
public class RideTest {

	/**
	 * Every fix keeps this longitude, so simulated rides run due north from here, and one unit of
	 * fix's offset (1/10000 degree of latitude) is about 11 m.
	 */
	static final double LAT = 24.4798, LON = 118.0894;
	static Application app;

	/** The platform's media store, which a camera intent with a file output asks to scan the file. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Answers any method call with a file Uri built from the path argument under EXTRA_STREAM;
		 * the other overrides return null or 0, so only call gives a usable result.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The platform geocoder, which places every point in one city. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Reporting true makes the app treat geocoding as available.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Ignores the coordinates and the maximum count, and answers the listener at once with one
		 * address whose locality the first test later finds in the uploaded record's city.
		 */
		@Implementation
		protected void getFromLocation(double lat, double lon, int max, Geocoder.GeocodeListener listener) {
			Address address = new Address(Locale.CHINA);
			address.setLocality("厦门市");
			listener.onGeocode(Collections.singletonList(address));
		}
	}

	@Before
	public void setUp() {
		prepare();
	}

	/** GPS on, the media store and Wi-Fi, as a phone has them. */
	static void prepare() {
		app = RuntimeEnvironment.getApplication();
		// Registered under the media store authority so that calls the app makes there reach
		// MediaStoreProvider.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		gps(true);
		setWifi(true);
	}

	static void gps(boolean on) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** Registers a new user through the app's requests and stores the login as the app does. */
	static LoginModel login() {
		// nanoTime/1000 % 100000000 is 0 to 99999999, so the number runs from 13700000000 to
		// 13799999999 and each call registers a new user with a fresh phone number.
		String phone = String.valueOf(13700000000L + System.nanoTime() / 1000 % 100000000L);
		GetVerifyCodeRequest code = new GetVerifyCodeRequest(CLIENT, 0);
		code.setData(phone);
		request(code);
		RegisterRequest register = new RegisterRequest(CLIENT, 0);
		// The verify code is read back from AppStart.server for this phone; the nickname ends in
		// the phone's last three digits, e.g. "13712345678".substring(8) is "678".
		register.setData(phone, "secret", AppStart.server.verifyCode(phone), "骑手" + phone.substring(8), 1);
		LoginModel login = request(register);
		// Stored as the app stores a login, so screens opened afterwards run as this user.
		SharedPreferencesTools.saveLoginInfo(app, login);
		return login;
	}

	static void setWifi(boolean wifi) {
		// Always connected; only the network type changes, which is what the sync service's Wi-Fi
		// check tests.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	static void idle() {
		// Runs what is due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GPS fix at the given offset (in 1/10000 degree) from the start, speed in m/s. */
	static void fix(int north, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Example: north 20 gives 24.4818, 0.0020 degree or about 222 m from the start; north 40
		// is about 445 m.
		location.setLatitude(LAT + north / 10000.0);
		location.setLongitude(LON);
		location.setSpeed(speed);
		location.setAccuracy(5);
		// Moving the looper clock 5 s before stamping keeps each fix later than the one before and
		// lets timed work run between fixes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivers the fix to listeners of the GPS provider; idle then runs their callbacks.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/** The cycling service, created and handed to whoever binds it, as the system would. */
	static ServiceController<TalletiaCyclingService> cyclingService() {
		ServiceController<TalletiaCyclingService> service = Robolectric.buildService(TalletiaCyclingService.class).create();
		// Any bindService with this intent now gets the binder of the created service, since
		// Robolectric binds nothing on its own.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TalletiaCyclingService.class),
				new ComponentName(app, TalletiaCyclingService.class), service.get().onBind(null));
		return service;
	}

	/** Presses a button of the dialog on top. */
	static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Runs what the button's handler posted.
		idle();
	}

	/** The activity's result handed back to the activity that asked for it. */
	static void answer(Activity from, Activity to) {
		// Takes the request queued on to and delivers from's result code and intent to it as the
		// result of that request.
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(),
				shadowOf(from).getResultIntent());
	}

	static File jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A real 40x30 JPEG at quality 80, so the app can decode the file the camera intent named.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		return file;
	}

	/** The main screen's "+" menu: opens it, picks an item (0 text, 1 ride, 2 camera) and gives what it started. */
	static Intent plus(MainActivity main, int item) {
		// The first view opens the menu; the child index of the menu group picks the item.
		main.findViewById(R.id.layout_satellite_img).performClick();
		((ViewGroup) main.findViewById(R.id.fragment_main_satellite_menu)).getChildAt(item).performClick();
		idle();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Starts a ride on the ride screen: a first fix, the start button, the 5 s countdown. */
	static ActivityController<CyclingActivity> startRide(Intent intent) {
		ActivityController<CyclingActivity> ride = AppStart.follow(CyclingActivity.class, intent);
		// A fix at the start point before pressing start, since the start button needs a location.
		fix(0, 0);
		ride.get().findViewById(R.id.activity_cycling_start_riding_btn).performClick();
		// Six seconds lets the 5 s countdown end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		return ride;
	}

	/** A private field of the app's code or a stand-in, looked up through the superclasses. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		// getDeclaredField sees only one class's own fields, so the loop climbs the superclasses
		// until the field is found.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look further up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		// Reached when no class up to Object declares the field.
		throw new AssertionError(name);
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int count(Uri uri, String where, String... args) {
		// A null where counts every row.
		Cursor c = app.getContentResolver().query(uri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Starts the sync service as the system would, with the start command the editor sent. */
	static ServiceController<TalletiaSyncService> sync(Intent command) {
		// Sent sticky first so a connectivity receiver the service registers on creation gets the
		// current network state at once.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ServiceController<TalletiaSyncService> sync = Robolectric.buildService(TalletiaSyncService.class, command).create();
		// With a null command the service is only created and gets no start command.
		if (command != null) {
			sync.startCommand(0, 1);
		}
		idle();
		return sync;
	}

	static Object result;
	/** Keeps what a request answers; held here, since requests keep their client weakly. */
	static final NetworkClient CLIENT = (code, status, answer) -> result = answer;

	@SuppressWarnings("unchecked")
	static <T> T request(NetworkRequest request) {
		// Cleared first, so a request that answers nothing returns null and not the previous
		// answer.
		result = null;
		request.execute();
		idle();
		return (T) result;
	}

	/** T1 "+" ride, R1, R3, P1, R5, R6, B1, B2: a ride with a photo is recorded, saved, uploaded and shown. */
	@Test
	public void recordRideWithPhotoThenUploadAndShowInTimeline() throws Exception {
		LoginModel user = login();
		ServiceController<TalletiaCyclingService> service = cyclingService();
		// Item 1 of the main screen's menu is the ride screen.
		ActivityController<CyclingActivity> ride = startRide(plus(AppStart.launchToMain().get(), 1));
		CyclingActivity activity = ride.get();
		assertEquals(View.GONE, activity.findViewById(R.id.activity_cycling_start_riding_btn).getVisibility());
		// Two fixes at 5 m/s, which is 18.0 km/h, end about 445 m from the start, shown as 0.4 km.
		fix(20, 5);
		fix(40, 5);
		// Waits until the ride time display has moved off zero.
		AppStart.runUntil(() -> !text(activity, R.id.layout_cycling_data_panel_normal_time_value).equals("00:00:00"), 3000);
		assertEquals("18.0", text(activity, R.id.layout_cycling_data_panel_normal_speed_value));
		assertEquals("0.4", text(activity, R.id.layout_cycling_data_panel_normal_distance_value).replace(',', '.'));

		// R3, P1: a photo on the way, with its description
		activity.findViewById(R.id.activity_cycling_camera_btn).performClick();
		Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes the photo where the camera intent's EXTRA_OUTPUT points before answering
		// RESULT_OK with no data.
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		ActivityController<CyclingPhotoAddActivity> add = AppStart.follow(CyclingPhotoAddActivity.class,
				shadowOf(activity).peekNextStartedActivityForResult().intent);
		((EditText) add.get().findViewById(R.id.activity_cycling_photo_add_description)).setText("海边");
		add.get().findViewById(R.id.activity_cycling_photo_add_save).performClick();
		// The photo screen's result goes back to the ride screen, which keeps the photo and its
		// description.
		answer(add.get(), activity);

		// R5: the back button ends the ride after the confirmation
		activity.findViewById(R.id.activity_cycling_back_btn).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Ending the ride opens the editor with the create action and stops the cycling service.
		Intent create = shadowOf(activity).getNextStartedActivity();
		assertEquals("Talletia.Action.Track.Create", create.getAction());
		assertNotNull(shadowOf(app).getNextStoppedService());
		// The ride screen and service are torn down before the editor opens, so the record is read
		// from storage alone.
		ride.pause().stop().destroy();
		service.destroy();

		// R6: the editor shows the ride with a title drawn from the library; back offers to save it
		ActivityController<CyclingRecordEditActivity> edit = AppStart.follow(CyclingRecordEditActivity.class, create);
		EditText title = edit.get().findViewById(R.id.layout_cycling_record_edit_header_title);
		assertTrue(title.getText().length() > 0);
		title.setText("海边骑行");
		edit.get().findViewById(R.id.content_title_back_btn).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(edit.get().isFinishing());
		// One saved track row with these status, type and data_from values; the location rows are
		// gone after saving.
		assertEquals(1, count(Constants.Track.URI, "status=1 and type=4 and data_from=1"));
		assertEquals(0, count(Constants.Location.URI, null));

		// B2: on Wi-Fi the photo, then the track go up, and the local rows are removed
		sync(shadowOf(app).getNextStartedService());
		// After sync on Wi-Fi, no track or photo rows remain locally.
		assertEquals(0, count(Constants.Track.URI, null));
		assertEquals(0, count(Constants.Photo.URI, null));

		GetTrackListRequest city = new GetTrackListRequest(CLIENT, 0);
		// The city argument matches the start of the locality CityGeocoder returns.
		city.setData(0, 2, 1, 0, "厦门");
		RecordModel listed = RideTest.<ArrayList<RecordModel>>request(city).get(0);
		assertEquals(user.userinfo.uid, listed.user.uid);
		assertEquals("海边骑行", listed.title);
		assertEquals("厦门市", listed.city);
		assertTrue(listed.hasTracks);
		GetTrackDetailRequest detail = new GetTrackDetailRequest(CLIENT, 0);
		detail.setData(listed.id);
		RecordModel record = request(detail);
		// Three points: the start fix and the two moving ones.
		assertEquals(3, record.track.size());
		assertEquals(1, record.photoList.size());
		assertEquals("海边", record.photoList.get(0).description);
		// The three fixes span about 445 m, so the stored distance is above 400.
		assertTrue(record.distance > 400);
	}


	/** R2, B1: below 2 km/h the ride pauses (no distance, no time, no point); a reopened screen resumes it. */
	@Test
	public void pauseBelowTwoKmhAndResumeTheLiveView() throws Exception {
		ServiceController<TalletiaCyclingService> service = cyclingService();
		ActivityController<CyclingActivity> ride = startRide(new Intent(app, CyclingActivity.class));
		fix(20, 5);
		// 0.5 m/s is 1.8 km/h, under the 2 km/h pause threshold.
		fix(21, 0.5f);
		CyclingActivity first = ride.get();
		assertTrue(shown(first, R.id.layout_cycling_data_panel_normal_pause));
		String time = text(first, R.id.layout_cycling_data_panel_normal_time_value);
		// Real time passes and the looper runs, yet the ride time display must stay as it was
		// while paused.
		Thread.sleep(1500);
		idle();
		assertEquals(time, text(first, R.id.layout_cycling_data_panel_normal_time_value));
		// Two location rows while paused: the fix at 1.8 km/h adds none.
		assertEquals(2, count(Constants.Location.URI, null));
		ride.pause().stop().destroy();
		// Closing the ride screen during a ride leaves the service running, unlike ending the
		// ride.
		assertNull(shadowOf(app).getNextStoppedService());

		// A new ride screen, without a start press, picks the ride up from the still-running
		// service.
		ActivityController<CyclingActivity> again = Robolectric.buildActivity(CyclingActivity.class).setup();
		idle();
		CyclingActivity second = again.get();
		assertFalse(shown(second, R.id.activity_cycling_start_riding_btn));
		assertTrue(shown(second, R.id.layout_cycling_data_panel_normal_pause));
		assertEquals(time, text(second, R.id.layout_cycling_data_panel_normal_time_value));
		// About 222 m to the last counted fix, shown as 0.2 km.
		assertEquals("0.2", text(second, R.id.layout_cycling_data_panel_normal_distance_value).replace(',', '.'));
		// The route rebuilt for the new screen has the same two points as the stored rows.
		assertEquals(2, ((List<?>) field(second, "mRoutePoints")).size());

		// Back above 2 km/h the pause ends and the fix is counted: about 445 m, a third row, and
		// the clock runs again.
		fix(40, 5);
		assertFalse(shown(second, R.id.layout_cycling_data_panel_normal_pause));
		assertEquals("0.4", text(second, R.id.layout_cycling_data_panel_normal_distance_value).replace(',', '.'));
		AppStart.runUntil(() -> !time.equals(text(second, R.id.layout_cycling_data_panel_normal_time_value)), 3000);
		assertEquals(3, count(Constants.Location.URI, null));
		service.destroy();
	}

	/** R1 start rules (GPS on, a fix) and data panel, R4: the station button shows the public-bike stations around the map. */
	@Test
	public void startNeedsGpsAndAFixAndStationsShowAroundTheRideMap() {
		// Only bound; the service controller is not needed again here.
		cyclingService();
		CyclingActivity activity = Robolectric.buildActivity(CyclingActivity.class).setup().get();
		View start = activity.findViewById(R.id.activity_cycling_start_riding_btn);
		// With GPS off, the start button shows a dialog asking to enable it and the ride does not
		// start.
		gps(false);
		start.performClick();
		assertEquals(app.getString(R.string.message_enable_gps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(shown(activity, R.id.activity_cycling_start_riding_btn));
		gps(true);
		start.performClick();
		// GPS on but no fix yet: after the countdown a toast reports no location and the start
		// button returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(app.getString(R.string.location_unavailable), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(activity, R.id.activity_cycling_start_riding_btn));

		// The arrow switches the panel between its normal layout and the small time layout; 2 s
		// covers the switch.
		activity.findViewById(R.id.layout_cycling_data_panel_arrow_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(shown(activity, R.id.layout_cycling_data_panel_normal_layout));
		assertTrue(shown(activity, R.id.layout_cycling_data_panel_small_time_layout));
		activity.findViewById(R.id.layout_cycling_data_panel_arrow_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shown(activity, R.id.layout_cycling_data_panel_normal_layout));
		assertFalse(shown(activity, R.id.layout_cycling_data_panel_small_time_layout));

		// The station search needs a current location.
		fix(0, 0);
		activity.findViewById(R.id.layout_cycling_data_panel_station_btn).performClick();
		idle();
		// Reads the map's private marker list; station markers carry a station model as their
		// object, the others carry null.
		List<Marker> markers = field(field(activity, "mAMap"), "mMarkers");
		List<String> names = new ArrayList<String>();
		for (Marker marker : markers) {
			if (marker.getObject() != null) {
				names.add(((com.talletia.model.StationModel) marker.getObject()).name);
			}
		}
		// One named station is among the markers and two others are not, so only stations near the
		// start are shown.
		assertTrue(names.toString(), names.contains("白鹭洲站") && !names.contains("湖滨停车场") && !names.contains("集美学村站"));
		// The last marker added is a station, so its panel shows a name and a distance in metres.
		activity.onMarkerClick(markers.get(markers.size() - 1));
		assertTrue(text(activity, R.id.layout_station_name).endsWith("站"));
		assertTrue(text(activity, R.id.layout_station_distance_value).endsWith("m"));

		activity.findViewById(R.id.layout_cycling_data_panel_station_btn).performClick();
		// A second press takes the station markers off, leaving one marker.
		assertEquals(1, markers.size());
	}
}
