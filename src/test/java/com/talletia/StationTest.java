/*
 * Exercises the station page and the flows that start from it: nearby markers and their info
 * window, keyword search, starting a ride, leasing by QR code and the raw PBMS station and pillar
 * requests. Each UI test first calls openStations. It opens the page from the main menu and, when
 * given a city, feeds the fragment's geocoder shadow one address and the LocationManager shadow a
 * fix, then waits for markers. Fragment and activity internals are reached by reflection through
 * the field names mGeocoderSearch, mGeocoder, mStationMarkerList, mStationList and mCamera. QR
 * tests build a camera preview frame with ZXing and hand it to the camera shadow's preview
 * callback.
 */
package com.talletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talletia.Talletia.CyclingActivity;
import com.talletia.Talletia.LeaseActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.fragment.StationFragment;
import com.talletia.fragment.StationListFragment;
import com.talletia.model.StationModel;
import com.talletia.model.StationPillarModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.xml.GetBPillarByStationRequest;
import com.talletia.network.xml.SearchStationRequestXML;
import com.talletia.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** S1-S7: the station map, its detail, keyword search, ride, lease by QR and the PBMS requests. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {

	/** A fix 1 km north of 中山公园站 (24.4562, 118.0894), the nearest station. */
	private static final double LAT = 24.4652, LON = 118.0894;

	/**
	 * Both fields are set by openStations, so every helper below needs it to have run in the
	 * current test.
	 */
	private MainActivity mMain;
	private StationFragment mStations;

	/** Opens the station page from the menu; a non-null city is what the geocoder names at the fix. */
	private void openStations(String city) {
		mMain = AppStart.launchToMain().get();
		ListView menu = (ListView) mMain.findViewById(R.id.activity_main_menu);
		// The menu position is looked up by the "station" tag rather than by a fixed index, so a
		// reordered menu still works; the click passes a null view.
		int position = Arrays.asList(mMain.getResources().getStringArray(R.array.main_menu_tag_array)).indexOf("station");
		menu.performItemClick(null, position, position);
		AppStart.runUntil(() -> mMain.getFragmentManager().findFragmentByTag("station") != null, 2000);
		mStations = (StationFragment) mMain.getFragmentManager().findFragmentByTag("station");
		// With a null city no address and no fix are supplied, so the page stays without a
		// location and no markers are awaited.
		if (city != null) {
			Address address = new Address(Locale.CHINA);
			address.setLocality(city);
			// The Geocoder sits two private fields deep, inside the fragment's geocoder search
			// object; its shadow then answers every reverse lookup with this one address.
			Geocoder geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(mStations, "mGeocoderSearch"), "mGeocoder");
			shadowOf(geocoder).setFromLocation(List.of(address));
			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(LAT);
			fix.setLongitude(LON);
			// simulateLocation delivers this fix, stamped with the current wall time, to the
			// listeners registered with the LocationManager.
			fix.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) mMain.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			AppStart.runUntil(() -> !markers().isEmpty(), 5000);
		}
	}

	/**
	 * Returns the fragment's own list object, so each call sees the markers currently placed.
	 */
	private List<Marker> markers() {
		return ReflectionHelpers.getField(mStations, "mStationMarkerList");
	}

	private AMap map() {
		return ((MapFragment) mMain.getFragmentManager().findFragmentById(R.id.fragment_station_map)).getMap();
	}

	/**
	 * Ids are looked up under the map fragment's view, where the tests find the info window's
	 * content.
	 */
	private String infoWindowText(int id) {
		return ((TextView) mMain.findViewById(R.id.fragment_station_map).findViewById(id)).getText().toString();
	}

	@Test
	public void nearbyStationsAndTheirDetail() {
		openStations("厦门市");
		List<String> names = new ArrayList<String>();
		for (Marker marker : markers()) {
			names.add(((StationModel) marker.getObject()).name);
		}
		// the nearest first and the camera on it; the parking lot in reach is no bike station
		assertEquals("中山公园站", names.get(0));
		assertTrue(names.contains("白鹭洲站"));
		assertFalse(names.contains("湖滨停车场"));
		// The camera target is the nearest station's latitude 24.4562, not the fix's 24.4652.
		assertEquals(24.4562, map().getCameraPosition().target.latitude, 1e-6);

		// A true return tells the map the click was handled. The distance follows from the
		// latitudes: 24.4652 - 24.4562 = 0.009 degrees, about 111 km per degree, about 1.0 km.
		assertTrue(mStations.onMarkerClick(markers().get(0)));
		assertEquals("中山公园站", infoWindowText(R.id.layout_station_name));
		assertEquals("1.0km", infoWindowText(R.id.layout_station_distance_value));
		assertEquals("3", infoWindowText(R.id.layout_station_bicycle_count_value));
		assertEquals("2", infoWindowText(R.id.layout_station_seat_count_value));
		mMain.findViewById(R.id.layout_station_close_btn).performClick();
		// After the close button, the info window's views are no longer in the hierarchy.
		assertNull(mMain.findViewById(R.id.layout_station_name));
	}

	@Test
	public void detailIsFetchedOutsideTheNamedCity() {
		// With an English locality the detail is not shown at once: the test waits for it while
		// the latest dialog is the progress dialog with the fetching message.
		openStations("Xiamen");
		mStations.onMarkerClick(markers().get(0));
		AppStart.runUntil(() -> mMain.findViewById(R.id.layout_station_name) != null, 3000);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(mMain.getString(R.string.getting_station_detail), shadowOf(dialog).getMessage());
		assertEquals("3", infoWindowText(R.id.layout_station_bicycle_count_value));
		assertEquals("2", infoWindowText(R.id.layout_station_seat_count_value));
	}

	@Test
	public void noSearchBeforeAFix() {
		openStations(null);
		// Refresh with no fix must toast that location is unavailable and leave the marker list
		// empty.
		mMain.findViewById(R.id.fragment_station_refresh_btn).performClick();
		assertEquals(mMain.getString(R.string.location_unavailable), ShadowToast.getTextOfLatestToast());
		assertTrue(markers().isEmpty());
	}

	@Test
	public void keywordSearchSelectsAStationOnTheMap() {
		openStations("厦门市");
		StationListFragment list = new StationListFragment();
		Bundle arguments = new Bundle();
		// The list fragment is handed the page's current station list under the "list" key, the
		// same list the marker search filled.
		arguments.putSerializable("list", ReflectionHelpers.<ArrayList<StationModel>>getField(mStations, "mStationList"));
		list.setArguments(arguments);
		// The list is added over the main root and put on the back stack, so leaving it later can
		// pop it.
		mMain.getFragmentManager().beginTransaction().add(R.id.activity_main_root, list).addToBackStack(null).commit();
		AppStart.runUntil(() -> list.getView() != null, 2000);

		EditText keyword = (EditText) list.getView().findViewById(R.id.fragment_station_list_search);
		keyword.setText("大学");
		// The editor action stands in for the keyboard's search key; the map then narrows to the
		// one matching marker, which the test waits for.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppStart.runUntil(() -> markers().size() == 1, 3000);
		ListView rows = (ListView) list.getView().findViewById(R.id.fragment_station_list);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("厦门大学站", ((TextView) row.findViewById(R.id.tv_station_name)).getText().toString());
		// The row text has a fixed prefix and then the distance in km with one decimal.
		assertEquals("距离：3.3km", ((TextView) row.findViewById(R.id.tv_distance)).getText().toString());

		// Picking a row removes the list fragment and opens that station's info window on the map.
		rows.performItemClick(row, 0, 0);
		AppStart.runUntil(() -> !list.isAdded(), 2000);
		assertEquals("厦门大学站", infoWindowText(R.id.layout_station_name));
	}

	@Test
	public void rideFromTheStationMap() {
		openStations(null);
		// The ride button starts CyclingActivity even when the page has no fix.
		mMain.findViewById(R.id.fragment_station_ride_btn).performClick();
		assertEquals(CyclingActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
	}

	/** The preview frame (640x480 YUV, the camera's default) of a QR code that holds the text. */
	private static byte[] frame(String text) throws Exception {
		// The 300x300 code is placed centred in the 640x480 frame: x offset (640 - 300) / 2 = 170,
		// y offset (480 - 300) / 2 = 90.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// 640 * 480 * 3 / 2 = 460800 bytes: a 307200-byte luminance plane followed by half as much
		// colour data.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// Filling with 255 makes the whole luminance plane white; only luminance bytes are written
		// below, dark modules as 0.
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				frame[(y + 90) * 640 + x + 170] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		return frame;
	}

	/**
	 * Needs no fix: it taps the title bar's right button, follows the started intent into
	 * CaptureActivity, takes its camera by reflection and delivers one frame, so the camera must
	 * be open once follow returns.
	 */
	private Activity scan(String text) throws Exception {
		openStations(null);
		mMain.findViewById(R.id.content_title_right_btn).performClick();
		CaptureActivity capture = AppStart.follow(CaptureActivity.class, shadowOf(mMain).getNextStartedActivity()).get();
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		shadowOf(camera).invokePreviewCallback(frame(text));
		return capture;
	}

	@Test
	public void leaseByScanningTheDock() throws Exception {
		// The test reads "[3-1]" as box 3, pillar 1: the lease screen shows 3 and the server's
		// pillar ("3", "1") is the one checked.
		Activity capture = scan("[3-1]");
		assertTrue(capture.isFinishing());
		LeaseActivity lease = AppStart.follow(LeaseActivity.class, shadowOf(capture).getNextStartedActivity()).get();
		assertEquals("3", ((TextView) lease.findViewById(R.id.activity_lease_mar_box_no)).getText().toString());
		((EditText) lease.findViewById(R.id.activity_lease_phone)).setText("13800000001");
		((EditText) lease.findViewById(R.id.activity_lease_password)).setText("#123456");
		// The pillar holds a bicycle before the unlock and none after it, so the unlock request is
		// what freed it.
		assertTrue(AppStart.server.pillarHasBicycle("3", "1"));
		lease.findViewById(R.id.unlock).performClick();
		AppStart.runUntil(() -> !AppStart.server.pillarHasBicycle("3", "1"), 3000);
	}

	@Test
	public void otherCodesAreUnsupported() throws Exception {
		// A code of another shape must leave the scanner open, toast the unsupported message and
		// start nothing.
		Activity capture = scan("[12]");
		assertEquals(capture.getString(R.string.unsupported_qrcode), ShadowToast.getTextOfLatestToast());
		assertFalse(capture.isFinishing());
		assertNull(shadowOf(capture).getNextStartedActivity());
	}

	@Test
	public void pbmsStationsAndPillars() {
		// Slots are indexed by request code 0 and 1; the lambda stores data only when result is 0
		// and null otherwise, so a failed request keeps its slot null and the wait below times
		// out.
		Object[] results = new Object[2];
		NetworkClient client = (requestCode, result, data) -> results[requestCode] = result == 0 ? data : null;
		SearchStationRequestXML stations = new SearchStationRequestXML(client, 0);
		stations.setData(118.0987, 24.4372);
		Locale locale = Locale.getDefault();
		// The German default locale uses a comma as decimal separator; it covers only the execute
		// call, and the nearest station found below shows the coordinates still reached the server
		// correctly. The finally block restores the locale for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			stations.execute();
		} finally {
			Locale.setDefault(locale);
		}
		new GetBPillarByStationRequest(client, 1).execute();
		AppStart.runUntil(() -> results[0] != null && results[1] != null, 3000);

		// The first station returned is the nearest, with id 2 and a longitude within 1e-4 of the
		// queried 118.0987.
		StationModel nearest = ((List<StationModel>) results[0]).get(0);
		assertEquals("厦门大学站", nearest.name);
		assertEquals(2, nearest.id);
		assertEquals(118.0987, nearest.lon, 1e-4);
		// Index 1 is the second pillar: box "1", pillar "2", with no bicycle docked.
		StationPillarModel pillar = ((List<StationPillarModel>) results[1]).get(1);
		assertEquals("1", pillar.mgrBoxNo);
		assertEquals("2", pillar.bpillarNo);
		assertFalse(pillar.hasBicycle);
	}
}
