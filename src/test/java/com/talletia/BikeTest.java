/*
 * Covers the bike screens: the real-time location map and the track player for a day, both reached
 * through the settings and the bike menu and both filled from the server replacement. Screen state
 * is read from private fields through ReflectionHelpers. Every wait on a server reply goes through
 * AppStart.runUntil with a three-second limit. The track test walks through today, yesterday and a
 * day with no data, comparing fix timestamps against the local midnights from midnight.
 */
package com.talletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.talletia.Talletia.BikeRealTimeLocationActivity;
import com.talletia.Talletia.BikeSettingActivity;
import com.talletia.Talletia.BikeTrackActivity;
import com.talletia.Talletia.R;
import com.talletia.Talletia.SettingsActivity;
import com.talletia.model.LocationModel;
import com.talletia.tools.Tools;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** S8-S10: the bike menu, the bike's real-time location and its track of a day. */
@RunWith(RobolectricTestRunner.class)
public class BikeTest {

	/** Opens a row of the bike menu, reached through the settings' bike row (which the code hides). */
	private static <T extends Activity> ActivityController<T> openFromBikeMenu(Class<T> type, int row) {
		// Built directly, so the test does not depend on the bike row being visible.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.activity_settings_talletia_bike).performClick();
		Activity bike = AppStart.follow(BikeSettingActivity.class, shadowOf(settings).getNextStartedActivity()).get();
		bike.findViewById(row).performClick();
		return AppStart.follow(type, shadowOf(bike).getNextStartedActivity());
	}

	/**
	 * Gives local midnight daysAgo days back; Calendar rolls over month and year, so daysAgo 1 on
	 * the first of a month gives the last day of the previous month.
	 */
	private static long midnight(int daysAgo) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return day.getTimeInMillis();
	}

	@Test
	public void bikeRealTimeLocation() {
		ActivityController<BikeRealTimeLocationActivity> screen = openFromBikeMenu(BikeRealTimeLocationActivity.class, R.id.activity_bike_setting_real_location);
		Activity activity = screen.get();
		// Waits on the toast because the location reply arrives off the main thread.
		AppStart.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("recv loc"), 3000);
		// the server's latest position, shown as the map's own location and centred
		assertEquals("recv loc " + Tools.formatTime(ReflectionHelpers.<Long>getField(AppStart.server, "startTime")), ShadowToast.getTextOfLatestToast());
		// The location handed to the map must carry the server's 10 m accuracy, and the camera
		// target must match it to within 1e-6 degrees.
		AMap map = ((MapView) activity.findViewById(R.id.activity_bike_real_time_location_map)).getMap();
		Location bike = ReflectionHelpers.getField(map, "mMyLocation");
		assertEquals(10, bike.getAccuracy(), 0);
		assertEquals(bike.getLatitude(), map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(bike.getLongitude(), map.getCameraPosition().target.longitude, 1e-6);

		// a reply that arrives while the screen is paused leaves the button ready for onResume
		View refresh = activity.findViewById(R.id.activity_bike_real_time_location_refresh);
		// Starts a request and pauses before its reply is handled; the idle then delivers the
		// reply to the paused screen.
		refresh.performClick();
		screen.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(refresh.isEnabled());
	}

	@Test
	public void bikeTrackOfADay() {
		Activity activity = openFromBikeMenu(BikeTrackActivity.class, R.id.activity_bike_setting_date_track).get();
		// mTrack stays null until the first reply, so a non-null value marks the track as loaded.
		AppStart.runUntil(() -> ReflectionHelpers.getField(activity, "mTrack") != null, 3000);
		List<LocationModel> today = ReflectionHelpers.getField(activity, "mTrack");
		// The first fix lies at or after today's local midnight.
		assertTrue(today.get(0).timestamp >= midnight(0));
		// the current marker starts on the first fix; the start marker's window shows its time
		Marker current = ReflectionHelpers.getField(activity, "mCurrentMarker");
		assertEquals(today.get(0).lat, ((LatLng) ReflectionHelpers.getField(current, "mPosition")).latitude, 1e-6);
		// Calls getInfoContents directly with the start marker, as the map would when that
		// marker's window opens.
		View window = ((BikeTrackActivity) activity).getInfoContents(ReflectionHelpers.getField(activity, "mStartMarker"));
		assertEquals(Tools.formatTime(today.get(0).timestamp),
				((TextView) window.findViewById(R.id.layout_bike_track_info_window_timestamp)).getText().toString());
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.activity_bike_track_seekbar);
		// There is one seek step per fix, so n fixes give positions 0 to n − 1.
		assertEquals(today.size() - 1, seekBar.getMax());
		// Moving to the last step must move the current marker onto the last fix.
		seekBar.setProgress(today.size() - 1);
		LatLng scrubbed = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCurrentMarker"), "mPosition");
		assertEquals(today.get(today.size() - 1).lat, scrubbed.latitude, 1e-6);

		// yesterday, then a day without a track
		activity.findViewById(R.id.activity_bike_track_refresh).performClick();
		// Item 1 of the refresh dialog is yesterday.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Waits for a different list object, not different contents, because each reply replaces
		// the loaded list.
		AppStart.runUntil(() -> ReflectionHelpers.getField(activity, "mTrack") != today, 3000);
		List<LocationModel> yesterday = ReflectionHelpers.getField(activity, "mTrack");
		// Yesterday's fixes must lie in the half-open span from yesterday's midnight up to
		// today's.
		assertTrue(yesterday.get(0).timestamp >= midnight(1));
		assertTrue(yesterday.get(yesterday.size() - 1).timestamp < midnight(0));

		activity.findViewById(R.id.activity_bike_track_refresh).performClick();
		// Item 2 of the refresh dialog opens a date picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Picks a fixed past day for which the server has no track.
		picker.updateDate(2020, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An empty list that is not null marks the reply for a day without data.
		AppStart.runUntil(() -> ((List<?>) ReflectionHelpers.getField(activity, "mTrack")).isEmpty(), 3000);
		assertEquals(activity.getString(R.string.track_empty), ShadowToast.getTextOfLatestToast());
		// With no fixes the seek bar is hidden and the track overlay's mVisible flag is false.
		assertEquals(View.GONE, seekBar.getVisibility());
		assertFalse(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(activity, "mBikeTrack"), "mVisible"));
	}
}
