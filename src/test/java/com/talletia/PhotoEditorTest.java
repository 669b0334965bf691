/*
 * Tests the geotagged photo editor and its location picker. The editor is opened through intent
 * actions that the package manager resolves from the manifest. Helpers click the latest dialog's
 * positive button and hand the picker's result back to the editor with receiveResult. Each helper
 * idles the main looper so posted work has run before any assertion. The first test adds a gallery
 * photo with text and a searched location, and the second survives recreation while the camera is
 * in front. The third edits a photo: it removes the location, is refused when content is empty,
 * and deletes the whole photo, returning its position.
 */
package com.talletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.talletia.Talletia.CyclingPhotoEditActivity;
import com.talletia.Talletia.LocationEditActivity;
import com.talletia.Talletia.R;
import com.talletia.model.PhotoModel;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The geotagged photo editor, reached through the actions it reads, and its location picker. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {

	/** Starts the activity that the manifest registers for the action. */
	private static Activity open(Intent intent) {
		// If no activity matches the action, resolveActivity gives null and the next line throws,
		// so an action missing from the manifest fails the test there.
		ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(found.activityInfo.packageName, found.activityInfo.name);
		// Both actions used below are expected to resolve to the editor class passed here.
		return AppStart.follow(CyclingPhotoEditActivity.class, intent).get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickPositive() {
		// Only the dialog shown last is clicked, so callers must open the confirmation right
		// before calling this.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** Opens the location picker from the editor and returns it with the intent that started it. */
	private static LocationEditActivity pickLocation(Activity editor, Intent[] started) {
		editor.findViewById(R.id.activity_cycling_photo_edit_location).performClick();
		// The intent is kept in the caller's one-slot array because receiveResult must later be
		// given the same request intent.
		started[0] = shadowOf(editor).getNextStartedActivity();
		return AppStart.follow(LocationEditActivity.class, started[0]).get();
	}

	/** Hands the picker's result back to the editor. */
	private static void returnResult(Activity editor, Intent started, Activity picker) {
		ShadowActivity picked = shadowOf(picker);
		// The result code and intent were set on the picker when its confirm button was clicked;
		// the editor receives them as if the picker had finished.
		shadowOf(editor).receiveResult(started, picked.getResultCode(), picked.getResultIntent());
		idle();
	}

	@Test
	public void addPhotoWithPictureTextAndSearchedLocation() {
		Activity editor = open(new Intent("cycling.add.photo"));
		assertEquals("添加照片", ((TextView) editor.findViewById(R.id.content_title)).getText().toString());
		// In add mode the delete-whole button is hidden; the edit test below uses it.
		assertEquals(View.GONE, visibility(editor, R.id.activity_cycling_photo_edit_delete_whole));

		editor.findViewById(R.id.activity_cycling_photo_edit_add_photo).performClick();
		// Item 1 of the source dialog is the gallery; the recreation test uses item 0 for the
		// camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picture = new File(Environment.getExternalStorageDirectory(), "beach.jpg");
		// The editor keeps the path of the returned data Uri, which the final check compares with
		// picture.getPath().
		shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Once a photo is set, the add-photo slot hides.
		assertEquals(View.GONE, visibility(editor, R.id.activity_cycling_photo_edit_add_photo));
		((EditText) editor.findViewById(R.id.activity_cycling_photo_eidt_description)).setText(" 海边 ");

		Intent[] started = new Intent[1];
		LocationEditActivity picker = pickLocation(editor, started);
		assertEquals(View.GONE, visibility(picker, R.id.activity_location_edit_delete_position));
		Address place = new Address(Locale.CHINA);
		place.setLocality("厦门市");
		place.setLatitude(24.4467);
		place.setLongitude(118.0664);
		// Reflection reaches through the picker's private mGeocodeSearch field to its Geocoder, so
		// renaming either field breaks this lookup.
		Geocoder geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(picker, "mGeocodeSearch"), "mGeocoder");
		// The single address given here is what the name search later yields; its coordinates, not
		// the GPS location, end up on the photo.
		shadowOf(geocoder).setFromLocation(List.of(place));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(24.4798);
		fix.setLongitude(118.0894);
		// The simulated GPS location at 24.4798 becomes the picker's current position, and
		// confirming right away returns it as "lat".
		shadowOf((LocationManager) picker.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		picker.findViewById(R.id.content_title_right_btn).performClick();
		// The tolerance of 1e-9 compares doubles that passed unchanged through an intent extra.
		assertEquals(24.4798, shadowOf(picker).getResultIntent().getDoubleExtra("lat", 0), 1e-9);

		EditText search = (EditText) picker.findViewById(R.id.activity_location_search_edit);
		search.setText("鼓浪屿");
		// The search starts from the keyboard's search action. The idle lets the geocoded address
		// be applied before the next confirmation.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		picker.findViewById(R.id.content_title_right_btn).performClick();
		returnResult(editor, started[0], picker);
		// With a location set, the add-location control hides and the delete-location control
		// shows.
		assertEquals(View.GONE, visibility(editor, R.id.activity_cycling_photo_eidt_add_location));
		assertEquals(View.VISIBLE, visibility(editor, R.id.activity_cycling_photo_eidt_delete_location));

		editor.findViewById(R.id.content_title_right_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		PhotoModel photo = shadowOf(editor).getResultIntent().getParcelableExtra("photo");
		// The description was typed with surrounding spaces and comes back trimmed.
		assertEquals("海边", photo.description);
		assertEquals(picture.getPath(), photo.path);
		// The coordinates are the searched address, not the earlier GPS position, so the second
		// confirmation replaced the first.
		assertEquals(24.4467, photo.lat, 1e-9);
		assertEquals(118.0664, photo.lon, 1e-9);
	}

	@Test
	public void cameraPhotoArrivesInARecreatedEditor() {
		// A content provider is registered under the MediaStore authority before the editor asks
		// for a camera output Uri.
		Robolectric.buildContentProvider(RideTest.MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		// This uses an explicit class with the same add action instead of open().
		ActivityController<CyclingPhotoEditActivity> screen = AppStart.follow(CyclingPhotoEditActivity.class,
				new Intent("cycling.add.photo").setClass(RuntimeEnvironment.getApplication(), CyclingPhotoEditActivity.class));
		screen.get().findViewById(R.id.activity_cycling_photo_edit_add_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(screen.get()).getNextStartedActivity();
		// the system recreates the editor while the camera is in front
		Activity editor = screen.recreate().get();
		// The camera result carries no data. The editor must find the file from the EXTRA_OUTPUT
		// Uri it put on the camera intent, and that Uri has to survive recreation.
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
		editor.findViewById(R.id.content_title_right_btn).performClick();
		PhotoModel photo = shadowOf(editor).getResultIntent().getParcelableExtra("photo");
		// The saved photo's path equals the path of the output Uri handed to the camera.
		assertEquals(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), photo.path);
	}

	@Test
	public void editDeletesLocationRefusesEmptyContentAndDeletesPhoto() {
		PhotoModel photo = new PhotoModel();
		photo.description = "晨骑";
		photo.timestamp = 1700000000000L;
		photo.lat = 24.4798;
		photo.lon = 118.0894;
		// Position 3 must come back unchanged in the delete result at the end.
		Activity editor = open(new Intent("cycling.edit.photo").putExtra("photo", photo).putExtra("position", 3));
		assertEquals("编辑照片", ((TextView) editor.findViewById(R.id.content_title)).getText().toString());
		assertEquals(View.VISIBLE, visibility(editor, R.id.activity_cycling_photo_eidt_delete_location));

		Intent[] started = new Intent[1];
		LocationEditActivity picker = pickLocation(editor, started);
		// The picker is started with the photo's existing latitude.
		assertEquals(24.4798, started[0].getDoubleExtra("lat", 0), 1e-9);
		// Deleting the position asks for confirmation, which clickPositive accepts.
		picker.findViewById(R.id.activity_location_edit_delete_position).performClick();
		clickPositive();
		returnResult(editor, started[0], picker);
		assertEquals(View.VISIBLE, visibility(editor, R.id.activity_cycling_photo_eidt_add_location));
		assertEquals(View.GONE, visibility(editor, R.id.activity_cycling_photo_eidt_delete_location));

		((EditText) editor.findViewById(R.id.activity_cycling_photo_eidt_description)).setText("  ");
		editor.findViewById(R.id.content_title_right_btn).performClick();
		assertEquals("请添加照片或文字", ShadowToast.getTextOfLatestToast());
		// A refused save shows the toast and sets no result intent.
		assertNull(shadowOf(editor).getResultIntent());

		editor.findViewById(R.id.activity_cycling_photo_edit_delete_whole).performClick();
		clickPositive();
		// RESULT_DELETE is a result code separate from RESULT_OK; the caller tells a deletion
		// apart by it and finds the row through "position".
		assertEquals(CyclingPhotoEditActivity.RESULT_DELETE, shadowOf(editor).getResultCode());
		assertEquals(3, shadowOf(editor).getResultIntent().getIntExtra("position", -1));
	}
}
