/*
 * Tests the record editor, text and photo posts, the local track, photo and location tables, and
 * their upload by the sync service. Each test starts from prepare() and uses RideTest helpers for
 * login, menu intents, JPEG files, Wi-Fi state, dialog buttons, row counts and server requests.
 * Saving in the editor writes local rows and starts a sync command. The service then uploads them
 * and removes them from the local tables. Each row's status tells the service what to send. The
 * local helpers read and save the editor, lay out its photo list, and answer the camera with a
 * real file. Others ask the server for a record's detail or the user's list.
 */
package com.talletia;

import static com.talletia.RideTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talletia.Talletia.CyclingRecordEditActivity;
import com.talletia.Talletia.LoginGuideActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.db.Constants;
import com.talletia.model.CommentModel;
import com.talletia.model.LoginModel;
import com.talletia.model.PhotoModel;
import com.talletia.model.RecordModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.json.GetTrackDetailRequest;
import com.talletia.network.json.GetTrackListRequest;
import com.talletia.service.TalletiaSyncService;
import com.talletia.tools.SharedPreferencesTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The record editor, text and photo posts, the local store and its upload. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

	@Before
	public void setUp() {
		prepare();
	}

	static EditText title(Activity editor) {
		return editor.findViewById(R.id.layout_cycling_record_edit_header_title);
	}

	static void save(Activity editor) {
		editor.findViewById(R.id.activity_cycling_record_edit_save_btn).performClick();
		// The idle lets the save's posted work, such as the toast and the service start, happen
		// before assertions.
		idle();
	}

	/** The views of the editor's photo rows, in list order (the add slot last). */
	static ArrayList<View> rows(Activity editor, int id) {
		ListView list = editor.findViewById(R.id.activity_cycling_record_edit_photo_list);
		// A ListView creates its row views only during layout. An exact 480 × 4000 measure lays
		// out every row, including the add slot, as a child. Rows without the requested view are
		// skipped, so the result can be shorter than the row count.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i).findViewById(id);
			if (view != null) {
				views.add(view);
			}
		}
		return views;
	}

	/** Takes a picture with the camera the editor asked for. */
	static void camera(Activity editor) throws Exception {
		// Taking the request consumes it. A real JPEG is then written at the EXTRA_OUTPUT path
		// before RESULT_OK arrives with no data, as a camera leaves it.
		Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
	}

	static void touch(View view, int action, long time, int y) {
		// Down time is 0 and x stays at 10; only the event time and y change between calls.
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 10, y, 0));
	}

	static void chooseItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	static RecordModel detail(long id) {
		GetTrackDetailRequest detail = new GetTrackDetailRequest(CLIENT, 0);
		// The request carries the token saved at login, so it sees what that user may see.
		detail.setToken(SharedPreferencesTools.getToken(app), null);
		detail.setData(id);
		return request(detail);
	}

	static ArrayList<RecordModel> mine(int uid) {
		GetTrackListRequest list = new GetTrackListRequest(CLIENT, 0);
		list.setToken(SharedPreferencesTools.getToken(app), null);
		list.setData(uid, 0, 1, 0, "");
		return request(list);
	}

	/** Stores a two-point ride of the user, waiting for its upload. */
	static void storeRide(LoginModel user, long id, String title) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("type", 4);
		values.put("uid", user.userinfo.uid);
		values.put("status", 1);
		values.put("title", title);
		// Two points 0.01 degrees of latitude apart; status 1 means waiting for upload.
		values.put("track", "[{\"lat\":24.48,\"lon\":118.08},{\"lat\":24.49,\"lon\":118.08}]");
		app.getContentResolver().insert(Constants.Track.URI, values);
	}

	static int status(Uri uri, String where) {
		Cursor c = app.getContentResolver().query(uri, new String[] { "status" }, where, null, null);
		// The filter is the failure message, so a missing row fails naming its where clause; only
		// the first row's status is read.
		assertTrue(where, c.moveToFirst());
		int status = c.getInt(0);
		c.close();
		return status;
	}

	/** T1 "+" text, R7, R6 rules: a title is required and kept to 16 characters; the text post goes up as an article. */
	@Test
	public void textPostNeedsTitleOfAtMostSixteenAndUploadsAsArticle() {
		LoginModel user = login();
		// Item 0 of the plus menu gives the intent for a text post.
		Activity editor = AppStart.follow(CyclingRecordEditActivity.class, plus(AppStart.launchToMain().get(), 0)).get();
		assertEquals("", title(editor).getText().toString());
		// A text post has no map header.
		assertEquals(View.GONE, editor.findViewById(R.id.layout_cycling_record_header_map).getVisibility());
		save(editor);
		// Saving without a title only shows a toast: the editor stays open and no track row is
		// written.
		assertEquals(app.getString(R.string.title_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertEquals(0, count(Constants.Track.URI, null));

		title(editor).setText("今天天气很好一起去环岛路骑车看海吧");
		// Seventeen characters were typed and the first 16 are kept.
		assertEquals("今天天气很好一起去环岛路骑车看海", title(editor).getText().toString());
		assertEquals("16/16", RideTest.text(editor, R.id.layout_cycling_record_edit_header_title_count));
		save(editor);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The save started the sync service, and sync runs it with that command.
		sync(shadowOf(app).getNextStartedService());
		RecordModel article = mine(user.userinfo.uid).get(0);
		assertEquals("今天天气很好一起去环岛路骑车看海", article.title);
		// The uploaded text post is an article without track points.
		assertFalse(article.hasTracks);
	}

	/** T1 "+" camera, R8, R6 time wheel, B2: a photo post waits for Wi-Fi, then its photo and the article go up. */
	@Test
	public void photoPostUploadsOnlyOnWifi() throws Exception {
		LoginModel user = login();
		// Wi-Fi is off so the photo upload must wait.
		setWifi(false);
		ActivityController<MainActivity> screen = AppStart.launchToMain();
		// Item 2 of the plus menu is the camera; its intent names the output file written here.
		Intent camera = plus(screen.get(), 2);
		String path = jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())).getPath();
		// the system recreates the screen while the camera is in front
		MainActivity main = screen.recreate().get();
		// The result reaches the recreated main screen, which then starts the create editor.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		Intent create = shadowOf(main).getNextStartedActivity();
		Calendar twoHoursOn = Calendar.getInstance();
		twoHoursOn.setTimeInMillis(((RecordModel) create.getParcelableExtra("data")).photoList.get(0).timestamp);
		// Only the hour field changes, with a wrap: from 23 it becomes 1 on the same calendar
		// date.
		twoHoursOn.set(Calendar.HOUR_OF_DAY, (twoHoursOn.get(Calendar.HOUR_OF_DAY) + 2) % 24);
		Activity editor = AppStart.follow(CyclingRecordEditActivity.class, create).get();
		title(editor).setText("路边的花");
		rows(editor, R.id.item_record_edit_photo_timestamp).get(0).performClick();
		idle();
		View hour = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.date_time_wheel_hour);
		// The wheel shows five items, so one item's height is its height / 5.
		int item = hour.getHeight() / 5;
		touch(hour, MotionEvent.ACTION_DOWN, 0, 3 * item);
		touch(hour, MotionEvent.ACTION_MOVE, 100, item);
		touch(hour, MotionEvent.ACTION_MOVE, 1000, item);
		// The drag goes from item 3 to item 1, two items up. The finger rests from 100 to 1000 ms
		// and lifts at 1010 ms without moving, so there is no fling. The expected result is the
		// hour two later.
		touch(hour, MotionEvent.ACTION_UP, 1010, item);
		press(AlertDialog.BUTTON_POSITIVE);
		save(editor);
		Intent command = shadowOf(app).getNextStartedService();
		assertEquals("Talletia.Action.Record.Sync", command.getAction());
		sync(command);
		// Without Wi-Fi the service only toasts. The photo keeps status 1 and its new timestamp,
		// and nothing reaches the server.
		assertEquals(app.getString(R.string.sync_when_wifi_connected), ShadowToast.getTextOfLatestToast());
		assertEquals(1, status(Constants.Photo.URI, "timestamp=" + twoHoursOn.getTimeInMillis()));
		assertTrue(mine(user.userinfo.uid).isEmpty());

		setWifi(true);
		// a locale with its own digits
		Locale locale = Locale.getDefault();
		// The default locale now uses the arab numbering system, so any locale-dependent number
		// formatting gives non-ASCII digits. The upload must still succeed, and finally restores
		// the locale for other tests.
		Locale.setDefault(Locale.forLanguageTag("en-US-u-nu-arab"));
		try {
			// The connectivity broadcast is what starts the waiting upload once Wi-Fi is on.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
		} finally {
			Locale.setDefault(locale);
		}
		// A finished upload removes the local track row.
		assertEquals(0, count(Constants.Track.URI, null));
		RecordModel post = detail(mine(user.userinfo.uid).get(0).id);
		assertEquals(1, post.photoList.size());
		java.io.ByteArrayOutputStream served = new java.io.ByteArrayOutputStream();
		assertTrue(com.talletia.tools.HttpTools.downloadFile(post.photoList.get(0).path, served, null));
		// The downloaded photo has the same byte count as the local file.
		assertEquals(new File(path).length(), served.size());
	}

	/** B2: a record queued ahead of the one being uploaded waits its turn; each goes up once. */
	@Test
	public void aRecordQueuedAheadOfTheUploadWaitsItsTurn() {
		LoginModel user = login();
		// The service is started without a command, so both commands below go to the same
		// instance.
		ServiceController<TalletiaSyncService> service = sync(null);
		long later = System.currentTimeMillis();
		for (long id : new long[] { later, later - 60000 }) {
			storeRide(user, id, id == later ? "后来的" : "先前的");
			// The later ride is queued first and one 60 s older second, both with start id 2.
			service.get().onStartCommand(new Intent("Talletia.Action.Record.Sync").putExtra("id", id), 0, 2);
		}
		// One idle runs both uploads; each record must reach the server once.
		idle();
		assertEquals(0, count(Constants.Track.URI, null));
		ArrayList<String> titles = new ArrayList<String>();
		for (RecordModel record : mine(user.userinfo.uid)) {
			titles.add(record.title);
		}
		// Titles are sorted because the server's order is not what is checked.
		titles.sort(null);
		assertEquals("[先前的, 后来的]", titles.toString());
	}

	/** A record handed to another screen keeps its calories and comments. */
	@Test
	public void aParceledRecordKeepsCaloriesAndComments() throws Exception {
		RecordModel record = new RecordModel();
		record.calorie = 320;
		record.commentList = new ArrayList<CommentModel>();
		record.commentList.add(new CommentModel(new JSONObject().put("id", 7).put("uid", 1).put("username", "小红")));
		Parcel parcel = Parcel.obtain();
		record.writeToParcel(parcel, 0);
		// The parcel is rewound to position 0 before reading; otherwise the read would start after
		// the written data.
		parcel.setDataPosition(0);
		RecordModel copy = RecordModel.CREATOR.createFromParcel(parcel);
		assertEquals(320, copy.calorie);
		assertEquals("小红", copy.commentList.get(0).username);
	}

	/** R6, B2: discard drops only the ride's points; without login the record is kept here, and kept when its upload fails. */
	@Test
	public void discardKeepsNothingAndDeclinedLoginKeepsTheRecordLocal() {
		long id = System.currentTimeMillis();
		ContentValues point = new ContentValues();
		point.put("track_id", id);
		point.put("lat", LAT);
		point.put("lon", LON);
		app.getContentResolver().insert(Constants.Location.URI, point);
		RecordModel ride = new RecordModel();
		// The record's id and start time are the same instant as the stored point's track_id.
		ride.id = ride.startTime = id;
		ride.duration = 90;
		ride.user = new UserInfoModel();
		Intent create = new Intent(app, CyclingRecordEditActivity.class).setAction("Talletia.Action.Track.Create").putExtra("data", ride);

		Activity first = AppStart.follow(CyclingRecordEditActivity.class, create).get();
		first.onBackPressed();
		// Back asks whether to keep the ride; the negative button discards it.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(first.isFinishing());
		assertEquals(0, count(Constants.Location.URI, null));
		// Discarding deleted the ride's point and wrote no track row.
		assertEquals(0, count(Constants.Track.URI, null));

		Activity second = AppStart.follow(CyclingRecordEditActivity.class, create).get();
		// The same intent opens a second editor. With no login, saving opens the login guide for a
		// result.
		save(second);
		Intent guide = shadowOf(second).getNextStartedActivityForResult().intent;
		assertEquals(LoginGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals("edit", guide.getStringExtra("from"));
		// Declining the login finishes the editor. The ride is kept locally under uid -1 with
		// status 1, and no sync service is started.
		shadowOf(second).receiveResult(guide, Activity.RESULT_CANCELED, null);
		assertTrue(second.isFinishing());
		assertEquals(1, status(Constants.Track.URI, "uid=-1 and type=4"));
		assertNull(shadowOf(app).getNextStartedService());
		sync(null);
		// Running the service anyway leaves the row, because the upload without login does not
		// succeed.
		assertEquals(1, count(Constants.Track.URI, null));
	}

	/** T19, R6, B2: editing an uploaded record (online only) marks each photo 2, 3, 4 or 1 and the upload applies it. */
	@Test
	public void editOwnUploadedRecordAndSyncEachPhotoChange() throws Exception {
		LoginModel user = login();
		long id = System.currentTimeMillis();
		storeRide(user, id, "三张照片");
		ContentValues values = new ContentValues();
		for (int i = 0; i < 3; i++) {
			values.clear();
			// An id of -1 marks a photo not yet on the server. Photo 2 gets an empty description.
			values.put("id", -1);
			values.put("track_id", id);
			values.put("url", jpeg(new File(app.getExternalFilesDir(null), i + ".jpg")).getPath());
			values.put("description", i == 2 ? "" : "照片" + i);
			values.put("timestamp", id + i);
			values.put("status", 1);
			app.getContentResolver().insert(Constants.Photo.URI, values);
		}
		// The first sync uploads the ride with its three photos, which are then read back from the
		// server.
		sync(null);
		RecordModel uploaded = mine(user.userinfo.uid).get(0);

		Intent edit = new Intent(app, CyclingRecordEditActivity.class).setAction("Talletia.Action.Track.Edit")
				.putExtra("data", uploaded).putExtra("position", 3);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network the editor finishes at once, because editing an uploaded record
		// needs a connection.
		assertTrue(AppStart.follow(CyclingRecordEditActivity.class, edit).get().isFinishing());
		setWifi(true);
		Activity editor = AppStart.follow(CyclingRecordEditActivity.class, edit).get();
		assertEquals("三张照片", title(editor).getText().toString());
		// Changing photo 0's description should mark it 2.
		rows(editor, R.id.item_record_edit_photo_description).get(0).performClick();
		EditText description = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_record_description_edit);
		description.setText("新的说明");
		press(AlertDialog.BUTTON_POSITIVE);
		rows(editor, R.id.item_record_edit_photo).get(1).performClick();
		chooseItem(0);
		// Replacing photo 1 through the camera should mark it 3.
		camera(editor);
		rows(editor, R.id.item_record_edit_photo).get(2).performClick();
		// Item 2 deletes photo 2, which should be marked 4.
		chooseItem(2);
		// Two photos remain, and the add slot also holds this view, so three rows match.
		assertEquals(3, rows(editor, R.id.item_record_edit_photo).size());
		rows(editor, R.id.item_record_edit_photo).get(2).performClick();
		// Index 2 is now the add slot; a camera picture there is a new photo with status 1.
		chooseItem(0);
		camera(editor);
		title(editor).setText("改过的标题");
		((android.widget.CheckBox) editor.findViewById(R.id.layout_cycling_record_edit_footer_privacy)).setChecked(true);
		save(editor);

		// The edit position comes back in the result.
		assertEquals(3, shadowOf(editor).getResultIntent().getIntExtra("position", 0));
		// The uploaded track is now marked 2, changed.
		assertEquals(2, status(Constants.Track.URI, "id=" + uploaded.id));
		int[] statuses = new int[4];
		Cursor photos = app.getContentResolver().query(Constants.Photo.URI, null, "track_id=" + uploaded.id, null, "_id");
		for (int i = 0; photos.moveToNext(); i++) {
			// Rows ordered by _id are the three originals followed by the new photo.
			statuses[i] = new PhotoModel(photos).status;
		}
		photos.close();
		assertArrayEquals(new int[] { 2, 3, 4, 1 }, statuses);

		sync(shadowOf(app).getNextStartedService());
		// The upload applies each change and then removes every local photo row.
		assertEquals(0, count(Constants.Photo.URI, null));
		RecordModel changed = detail(uploaded.id);
		assertEquals("改过的标题", changed.title);
		assertEquals(1, changed.privacy);
		// Three photos remain on the server: the edited one, the replaced one and the new one; the
		// deleted one is gone.
		assertEquals(3, changed.photoList.size());
		assertEquals("新的说明", changed.photoList.get(0).description);
		// Photo 1 keeps its description although its picture was replaced.
		assertEquals("照片1", changed.photoList.get(1).description);
	}

	/** T19, R6: an untitled private watch record gets a random title; a record not yet uploaded is changed
	 * in place, with a gallery photo, and its photos stay "to upload" (status 1). */
	@Test
	public void editLocalRecordInPlace() throws Exception {
		login();
		ContentValues values = new ContentValues();
		values.put("id", 5L);
		values.put("type", 4);
		values.put("status", 1);
		values.put("title", "");
		values.put("data_from", 2);
		values.put("privacy", 1);
		// An empty title with data_from 2 and privacy 1 makes this the untitled private watch
		// record.
		values.put("track", "[]");
		app.getContentResolver().insert(Constants.Track.URI, values);
		values.clear();
		values.put("track_id", 5L);
		values.put("description", "旧说明");
		values.put("status", 1);
		// This photo row has no url and no server id, only a description and status 1.
		app.getContentResolver().insert(Constants.Photo.URI, values);
		Cursor c = app.getContentResolver().query(Constants.Track.URI, null, null, null, null);
		c.moveToFirst();
		Intent edit = new Intent(app, CyclingRecordEditActivity.class).setAction("Talletia.Action.Track.Edit")
				.putExtra("data", new RecordModel(c)).putExtra("position", 0);
		c.close();
		Activity editor = AppStart.follow(CyclingRecordEditActivity.class, edit).get();
		// Opening the record filled in a random title.
		assertTrue(title(editor).getText().length() > 0);
		rows(editor, R.id.item_record_edit_photo_description).get(0).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_record_description_edit)).setText("新说明");
		press(AlertDialog.BUTTON_POSITIVE);
		rows(editor, R.id.item_record_edit_photo).get(0).performClick();
		// Item 1 of the photo menu opens the gallery.
		chooseItem(1);
		Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		String picked = jpeg(new File(app.getExternalFilesDir(null), "picked.jpg")).getPath();
		shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked))));
		title(editor).setText("改名");
		save(editor);
		// The single row with _id 1 was updated in place, not re-inserted, and keeps status 1.
		assertEquals(1, count(Constants.Track.URI, "_id=1 and title='改名' and status=1"));
		// The local photo now has the new description and the picked file, and is still waiting
		// with status 1.
		assertEquals(1, status(Constants.Photo.URI, "description='新说明' and url='" + picked + "'"));
	}

	/** B6: upgrading a version 3 database keeps its records and adds the later columns and tables. */
	@Test
	public void upgradeFromVersionThreeKeepsRecords() {
		// A version 3 database file is written before the app's provider opens it; the first query
		// then runs the upgrade.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("talletia.db"), null);
		old.execSQL("create table talletia_track (_id integer primary key autoincrement, id long, type integer,"
				+ " trip_id integer, uid integer, username varchar(20), user_avatar varchar(200), distance integer,"
				+ " duration integer, max_speed float, province varchar(20), city varchar(20), title varchar(50),"
				+ " description text, track text, cover varchar(200), timestamp long, visit_count integer,"
				+ " like_count integer, comment_count integer, favorite integer, like integer, status integer default 0)");
		old.execSQL("create table talletia_photo (_id integer primary key autoincrement, id long, track_id long,"
				+ " lat double, lon double, url varchar(200), description text, timestamp long, status integer)");
		// The old schema has no data_from column, yet the upgraded record reads from as 1.
		old.execSQL("insert into talletia_track (id, type, uid, title, track, status) values (7, 4, -1, '旧记录', '[]', 1)");
		old.setVersion(3);
		old.close();

		Cursor c = app.getContentResolver().query(Constants.Track.URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		RecordModel record = new RecordModel(c);
		c.close();
		assertEquals("旧记录", record.title);
		assertEquals(1, record.from);
		// Counting locations would fail if the upgrade had not created that table; it exists and
		// is empty.
		assertEquals(0, count(Constants.Location.URI, null));
	}
}
