/*
 * Robolectric tests of the record detail screen. Each test drives the real activities against a
 * server replacement that AppStart restarts empty before every test. Static helpers seed data
 * through the same HTTP calls the app makes (newUser, seedTrack, post). The detail is then opened
 * either by tapping the record's row in the main screen's hot timeline or by building an intent
 * with extras. Actions that need a login go through tapSignedIn, and results of child screens are
 * handed back by hand with receiveResult, because the shadows only record the activities that were
 * started.
 */
package com.talletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.talletia.Talletia.CommentActivity;
import com.talletia.Talletia.CyclingRecordDetailActivity;
import com.talletia.Talletia.LoginGuideActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.Talletia.RecordMapActivity;
import com.talletia.Talletia.RecordPhotoActivity;
import com.talletia.Talletia.TrackLikeActivity;
import com.talletia.Talletia.UserProfileActivity;
import com.talletia.Talletia.wxapi.WXEntryActivity;
import com.talletia.model.CommentModel;
import com.talletia.model.PhotoModel;
import com.talletia.model.RecordModel;
import com.talletia.tools.HttpTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.pullToRefresh.PullToRefreshBase;
import com.talletia.view.pullToRefresh.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Track detail (T8) and what it opens, against the server replacement: each test starts the app and
 * opens the record from the hot timeline, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackDetailTest {

	/**
	 * Main screen launched by hotRows; it is reset to null before each test, so a test starts the
	 * app at most once and later calls reuse it.
	 */
	private static MainActivity sMain;
	/**
	 * Intent the main screen started in the last open(RecordModel), kept so the detail's result
	 * can later be delivered to the main screen as the answer to that same request.
	 */
	private static Intent sOpened;

	/** Each test starts with an empty server, so its records are the hot timeline's. */
	@Before
	public void emptyServer() {
		// The old server is stopped and dropped before a new one starts, so nothing seeded by an
		// earlier test is visible.
		AppStart.server.stop();
		AppStart.server = null;
		AppStart.startServer();
		// Forces the next hotRows call to launch the app again against the new server.
		sMain = null;
	}

	/** Posts JSON to a path of the server replacement, as the app's requests do. */
	static JSONObject post(String path, String token, Object body) throws Exception {
		// A null token sends the request unsigned, as getComments is sent in deleteOwnComment;
		// otherwise the token rides as a query parameter, not in the body.
		return new JSONObject(HttpTools.httpPostRequest("http://server/" + path + (token == null ? "" : "?token=" + token),
				body.toString()));
	}

	/** Signs a new user in through the oauth path; returns the reply with uid and token. */
	static JSONObject newUser() throws Exception {
		// typeId gets the current nanoTime, so each call signs in a distinct account rather than
		// reusing one.
		return post("oauth", null, new JSONObject().put("type", "Weibo").put("typeId", "u" + System.nanoTime()).put("token", "t"));
	}

	/** A track with three points and a photo; returns it as the owner's record list has it. */
	static RecordModel seedTrack(String token, int uid, int privacy, int tripId) throws Exception {
		// A real 40x30 JPEG is written to the cache dir so the upload has a decodable image file.
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "seed.jpg");
		try (FileOutputStream os = new FileOutputStream(image)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		PhotoModel photo = new PhotoModel();
		photo.path = image.getPath();
		photo.description = "江边";
		// The photo is uploaded first because the track refers to it by the id returned here, in
		// imgId.
		int photoId = new JSONObject(HttpTools.uploadPhoto("http://server/preUploadPhoto?token=" + token, photo)).getInt("id");
		// Three points spanning latitude 30.0 to 30.02 and longitude 120.0 to 120.04; the map
		// assertions later expect the middle of that span.
		JSONArray points = new JSONArray("[{lat:30.0,lon:120.0},{lat:30.01,lon:120.0},{lat:30.02,lon:120.04}]");
		int id = post("uploadRideTrack", token, new JSONObject().put("title", "西湖一圈").put("distance", 5000).put("duration", 1200)
				.put("date_time", "2026-05-01 08:00:00").put("date_time2", "2026-05-01 08:20:00").put("city", "杭州")
				.put("privacy", privacy).put("trip_id", tripId).put("track", points).put("imgId", new JSONArray().put(photoId))).getInt("id");
		// The owner's own list (filter_type 0) is read back, and its first entry is taken as the
		// new track; the assertEquals on the id checks that it really is the one just uploaded,
		// which holds when a user seeds several tracks in a row.
		JSONArray list = post("getRideTracksTimeLine", token, new JSONObject().put("filter_type", 0).put("uid", uid))
				.getJSONArray("tracks");
		RecordModel model = new RecordModel(list.getJSONObject(0));
		assertEquals(id, model.id);
		return model;
	}

	static RecordModel seedTrack(JSONObject owner) throws Exception {
		// Public (privacy 0), with trip id -1, as the plain seed used by most tests.
		return seedTrack(owner.getString("token"), owner.getInt("uid"), 0, -1);
	}

	/** The position of the record's row. */
	static int row(ListView rows, long id) {
		// Scans every adapter position, including headers and footers, so the result is an adapter
		// position usable with performItemClick.
		for (int i = 0; i < rows.getCount(); i++) {
			// Non-record rows such as headers and footers are skipped by the instanceof check.
			if (rows.getItemAtPosition(i) instanceof RecordModel && ((RecordModel) rows.getItemAtPosition(i)).id == id) {
				return i;
			}
		}
		// Failing here means the hot timeline never listed the record, for example a private one.
		throw new AssertionError("no row for record " + id);
	}

	/** The hot timeline of the main screen; the first call starts the app. */
	static ListView hotRows() {
		if (sMain == null) {
			sMain = AppStart.launchToMain().get();
		}
		// The pull-to-refresh wrapper is unwrapped to reach the inner ListView that holds the
		// rows.
		return ((PullToRefreshBase<ListView>) sMain.findViewById(R.id.fragment_record_list_pull_to_refresh)).getRefreshableView();
	}

	/** Opens the record's detail from its row in the hot timeline. */
	static ActivityController<CyclingRecordDetailActivity> open(RecordModel model) {
		ListView rows = hotRows();
		// Clicking the row only records the started intent; the detail activity is built from it
		// on the next line.
		rows.performItemClick(null, row(rows, model.id), 0);
		sOpened = shadowOf(sMain).getNextStartedActivity();
		// The controller is returned rather than the activity so comment and share tests can feed
		// it results and new intents.
		return AppStart.follow(CyclingRecordDetailActivity.class, sOpened);
	}

	/** Opens the detail as another screen does, with the given extras. */
	static CyclingRecordDetailActivity open(Intent extras) {
		// The caller's intent gets its component set here, so only the extras need to be supplied.
		return AppStart.follow(CyclingRecordDetailActivity.class, extras.setClass(RuntimeEnvironment.getApplication(),
				CyclingRecordDetailActivity.class)).get();
	}

	/** Signs in with QQ on the login guide that the intent opens; returns the app's token. */
	static String signIn(Intent guide) {
		LoginGuideActivity activity = AppStart.follow(LoginGuideActivity.class, guide).get();
		activity.findViewById(R.id.fragment_login_guide_qq).performClick();
		// Waits up to 5000 ms for the guide to finish, which it does once the QQ login has stored
		// a token.
		AppStart.runUntil(activity::isFinishing, 5000);
		return SharedPreferencesTools.getToken(activity);
	}

	/** A tap on a detail view that needs a login: opens the login guide, signs in, taps again. */
	static String tapSignedIn(Activity detail, int id) {
		// The first tap, made while signed out, only starts the login guide.
		detail.findViewById(id).performClick();
		// The guide's intent is taken from the detail's started activities and used to sign in.
		String token = signIn(shadowOf(detail).getNextStartedActivity());
		// The same view is tapped again, now with a token, so the real action runs.
		detail.findViewById(id).performClick();
		// Runs work posted to the main looper, so toasts and counts are updated before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return token;
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static ListView list(Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.activity_cycling_record_detail_photo_pull_to_refresh_list))
				.getRefreshableView();
	}

	/**
	 * Opens the record after another user liked and commented, and checks both the shown counts
	 * and the counts passed back to the timeline.
	 */
	@Test
	public void detailShowsTheRecordAndReturnsItsCounts() throws Exception {
		JSONObject owner = newUser(), other = newUser();
		RecordModel model = seedTrack(owner);
		post("likeTrack", other.getString("token"), new JSONObject().put("track_id", model.id).put("new_state", 1));
		post("comment", other.getString("token"), new JSONObject().put("track_id", model.id).put("reply_uid", 0).put("content", "漂亮"));
		CyclingRecordDetailActivity detail = open(model).get();
		assertEquals("西湖一圈", text(detail, R.id.layout_cycling_record_detail_header_title));
		assertEquals(owner.getString("name"), text(detail, R.id.layout_cycling_record_detail_header_username));
		// The visit count is 1 because opening the detail is the only visit.
		assertEquals("1", text(detail, R.id.activity_cycling_record_detail_visit_count));
		assertEquals("1", text(detail, R.id.activity_cycling_record_detail_option_like));
		assertEquals("1", text(detail, R.id.activity_cycling_record_detail_option_comment));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_cycling_record_detail_header_liked_parent).getVisibility());
		// 1200 s is shown as 00:20:00.
		assertEquals("00:20:00", text(detail, R.id.layout_cycling_record_detail_header_more_data_duration));
		// 5000 m in 1200 s is 5 km in one third of an hour, which gives 15.0 km/h.
		assertEquals("15.0", text(detail, R.id.layout_cycling_record_detail_header_more_data_ave_speed));
		// header, the photo, the comment
		ListView list = list(detail);
		// Footers are excluded from the count: the rows are the header at 0, the photo at 1 and
		// the comment at 2.
		assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("漂亮", commentAt(list, 2).content);
		LatLng target = ((MapView) detail.findViewById(R.id.layout_cycling_record_detail_header_map)).getMap().getCameraPosition().target;
		// Camera target is the middle of the seeded points: (30.0 + 30.02) / 2 = 30.01 latitude,
		// (120.0 + 120.04) / 2 = 120.02 longitude.
		assertEquals(30.01, target.latitude, 1e-9);
		assertEquals(120.02, target.longitude, 1e-9);

		// back: the counts seen go back into the timeline's row
		detail.findViewById(R.id.content_title_back_btn).performClick();
		// The detail's result carries a RecordModel under "data" holding the id and the visit,
		// like and comment counts it saw.
		RecordModel counts = shadowOf(detail).getResultIntent().getParcelableExtra("data");
		assertEquals(model.id + " 1 1 1", counts.id + " " + counts.visitCount + " " + counts.likeCount + " " + counts.commentCount);
		// The result is delivered by hand to the main screen's request, using the intent kept in
		// sOpened.
		shadowOf(sMain).receiveResult(sOpened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		ListView rows = hotRows();
		// The row is rebuilt with getView, so the visit count checked is the one from the result
		// rather than any earlier rendering.
		assertEquals("1", text(rows.getAdapter().getView(row(rows, model.id), null, rows), R.id.item_record_visit_count));
	}

	/**
	 * Like tap while signed out goes through the login guide; a second tap unlikes without a new
	 * login, because the token is kept.
	 */
	@Test
	public void likeOpensTheLoginGuideThenLikesAndUnlikes() throws Exception {
		JSONObject owner = newUser();
		RecordModel model = seedTrack(owner);
		CyclingRecordDetailActivity detail = open(model).get();
		int like = R.id.activity_cycling_record_detail_option_like;
		tapSignedIn(detail, like);
		assertEquals("已赞", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(detail, like));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_cycling_record_detail_header_liked_parent).getVisibility());
		// The owner's newest message must come from the liker: its uid is the user who signed in
		// during tapSignedIn.
		JSONObject message = post("getMessageTimeLine", owner.getString("token"), new JSONObject()).getJSONArray("messages").getJSONObject(0);
		assertEquals(1, message.getInt("type"));
		assertEquals(SharedPreferencesTools.getMyUid(detail), message.getInt("uid"));

		// Second tap toggles the like off; no login guide appears this time.
		detail.findViewById(like).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已取消赞", ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(detail, like));
		assertEquals(View.GONE, detail.findViewById(R.id.layout_cycling_record_detail_header_liked_parent).getVisibility());
	}

	/**
	 * Favouriting goes through the login guide once; the server's favourite list for that uid then
	 * holds the track, and after the second tap it is empty.
	 */
	@Test
	public void favouriteAndUnfavourite() throws Exception {
		RecordModel model = seedTrack(newUser());
		CyclingRecordDetailActivity detail = open(model).get();
		int favourite = R.id.activity_cycling_record_detail_option_favorite;
		String token = tapSignedIn(detail, favourite);
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
		int uid = SharedPreferencesTools.getMyUid(detail);
		JSONObject query = new JSONObject().put("uid", uid);
		assertEquals(model.id, post("getFavoriteTracks", token, query).getJSONArray("tracks").getJSONObject(0).getLong("id"));

		detail.findViewById(favourite).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(0, post("getFavoriteTracks", token, query).getJSONArray("tracks").length());
	}

	/** Types the text on the comment screen the detail opened, sends it and hands the result back. */
	static CommentActivity comment(ActivityController<CyclingRecordDetailActivity> detail, String content) {
		// The comment screen is whatever the detail started last, so this must follow a tap that
		// opened it.
		Intent started = shadowOf(detail.get()).getNextStartedActivity();
		CommentActivity screen = AppStart.follow(CommentActivity.class, started).get();
		((EditText) screen.findViewById(R.id.activity_add_comment_content)).setText(content);
		screen.findViewById(R.id.activity_add_comment_commit_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A successful send must finish the comment screen before its result is read.
		assertTrue(screen.isFinishing());
		// The result is not delivered automatically, so it is fed to the detail under the request
		// that started the screen.
		shadowOf(detail.get()).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	static CommentModel commentAt(ListView list, int position) {
		return (CommentModel) list.getItemAtPosition(position);
	}

	/**
	 * A signed-in user comments, then opens the other commenter's profile from her avatar and
	 * replies to her comment.
	 */
	@Test
	public void commentAndReply() throws Exception {
		JSONObject owner = newUser(), other = newUser();
		RecordModel model = seedTrack(owner);
		post("comment", other.getString("token"), new JSONObject().put("track_id", model.id).put("content", "一起骑"));
		// Gender 2 is set on the other user so the profile can be checked for the female gender
		// icon.
		post("uploadProfile", other.getString("token"), new JSONObject().put("gender", 2));
		ActivityController<CyclingRecordDetailActivity> controller = open(model);
		CyclingRecordDetailActivity detail = controller.get();
		tapSignedIn(detail, R.id.activity_cycling_record_detail_option_comment);
		comment(controller, "风景不错");
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		ListView list = list(detail);
		assertEquals("2", text(detail, R.id.activity_cycling_record_detail_option_comment));
		// The new comment takes position 2, right after the header and photo, which puts the older
		// comment at 3.
		assertEquals("风景不错", commentAt(list, 2).content);
		assertEquals("风景不错", post("getMessageTimeLine", owner.getString("token"), new JSONObject())
				.getJSONArray("messages").getJSONObject(0).getString("content"));

		// a tap on another user's comment answers it; her avatar opens her profile
		assertEquals("一起骑", commentAt(list, 3).content);
		// Scrolls row 3 into view and lays it out, because only visible rows exist as child views.
		list.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		// Adapter position 3 is mapped to a child index by subtracting the first visible position;
		// with first visible 1 that is child 2.
		list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.item_record_detail_comment_user_avatar).performClick();
		UserProfileActivity profile = AppStart.follow(UserProfileActivity.class, shadowOf(detail).getNextStartedActivity()).get();
		assertEquals(R.drawable.ico_profile_gender_female, shadowOf(((ImageView) profile.findViewById(
				R.id.activity_user_profile_gender)).getDrawable()).getCreatedFromResId());
		// Tapping another user's comment opens the comment screen as a reply to her.
		list.performItemClick(null, 3, 0);
		CommentActivity reply = comment(controller, "好啊");
		assertEquals("@" + other.getString("name"), text(reply, R.id.activity_add_comment_at_username));
		assertEquals("3", text(detail, R.id.activity_cycling_record_detail_option_comment));
		View row = list.getAdapter().getView(2, null, list);
		// The reply becomes the newest comment at position 2, and it is rendered with the replied
		// user's name in front of its text.
		assertEquals("回复 " + other.getString("name") + ": 好啊",
				((TextView) row.findViewById(R.id.item_record_detail_comment_content)).getText().toString());
	}

	/**
	 * Twelve comments are seeded; the first load shows ten, and a pull-up at the end of the list
	 * loads the other two.
	 */
	@Test
	public void pullingUpLoadsMoreComments() throws Exception {
		JSONObject other = newUser();
		RecordModel model = seedTrack(newUser());
		for (int i = 1; i <= 12; i++) {
			post("comment", other.getString("token"), new JSONObject().put("track_id", model.id).put("content", "第" + i + "条"));
		}
		CyclingRecordDetailActivity detail = open(model).get();
		ListView list = list(detail);
		// Header and photo plus the first page of ten comments.
		assertEquals(2 + 10, list.getCount());
		PullToRefreshListView pull = (PullToRefreshListView) list.getParent();
		// Moves to the last row so that the drag below starts at the list's end.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		long now = SystemClock.uptimeMillis();
		// Down at y 300, then moves to 280 and to 0, then up: a 300-pixel drag toward the top,
		// which the pull-to-refresh view takes as a pull-up.
		for (int[] event : new int[][] { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 280 },
				{ MotionEvent.ACTION_MOVE, 0 }, { MotionEvent.ACTION_UP, 0 } }) {
			pull.dispatchTouchEvent(MotionEvent.obtain(now, now, event[0], 100, event[1], 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2 + 12, list.getCount());
		// Position 13 is the last of 14 rows and holds the earliest comment, so comments are
		// listed newest first.
		assertEquals("第1条", commentAt(list, 13).content);
	}

	/**
	 * Signs in, comments, then deletes that comment from its row through the confirm dialog, and
	 * checks that the server has no comments left.
	 */
	@Test
	public void deleteOwnComment() throws Exception {
		RecordModel model = seedTrack(newUser());
		ActivityController<CyclingRecordDetailActivity> controller = open(model);
		CyclingRecordDetailActivity detail = controller.get();
		tapSignedIn(detail, R.id.activity_cycling_record_detail_option_comment);
		comment(controller, "删掉我");
		ListView list = list(detail);
		// Position 2 is the comment just sent; tapping one's own comment asks to delete it instead
		// of opening a reply.
		list.performItemClick(null, 2, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除这条评论吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(detail, R.id.activity_cycling_record_detail_option_comment));
		// After the last comment is removed, exactly one footer remains on the list.
		assertEquals(1, list.getFooterViewsCount());
		assertEquals(0, post("getComments", null, new JSONObject().put("track_id", model.id)).getJSONArray("comments").length());
	}

	/**
	 * Each of the four share menu items must raise the server's share count for the record by one.
	 */
	@Test
	public void shareToWeiboWechatMomentsAndQzoneIsReported() throws Exception {
		RecordModel model = seedTrack(newUser());
		ActivityController<CyclingRecordDetailActivity> controller = open(model);
		CyclingRecordDetailActivity detail = controller.get();
		for (int item = 0; item < 4; item++) {
			detail.findViewById(R.id.content_title_right_btn).performClick();
			// Picks menu item 0 to 3 in turn from the dialog the title's right button opens.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(detail).getNextStartedActivity();
			if (item == 0) {
				// The intent started for item 0 is delivered back to the same detail as a new
				// intent.
				controller.newIntent(started);
			} else if (item < 3) {
				// Items 1 and 2 start an intent that is run through WXEntryActivity; for item 3
				// the started intent is not followed.
				AppStart.follow(WXEntryActivity.class, started);
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The count is cumulative across the loop, so after item k it is k + 1.
			assertEquals(item + 1, AppStart.server.shareCount(model.id));
		}
	}

	@Test
	public void fullScreenMapOfTheTrackAndOfATripsWalkingRoute() throws Exception {
		JSONObject owner = newUser();
		// The trip record is seeded first with trip id 7, so the plain track seeded after it is
		// the newest one.
		RecordModel trip = seedTrack(owner.getString("token"), owner.getInt("uid"), 0, 7);
		CyclingRecordDetailActivity detail = open(seedTrack(owner)).get();
		detail.findViewById(R.id.layout_cycling_record_detail_map_clicker).performClick();
		Intent started = shadowOf(detail).getNextStartedActivity();
		// The full-screen map receives the track's three points unchanged.
		assertEquals(3, started.getParcelableArrayListExtra("points").size());
		RecordMapActivity map = AppStart.follow(RecordMapActivity.class, started).get();
		LatLng target = ((MapView) map.findViewById(R.id.activity_record_map)).getMap().getCameraPosition().target;
		assertEquals(30.01, target.latitude, 1e-9);
		assertEquals(120.02, target.longitude, 1e-9);

		// a trip's map shows the walking route between its points: two legs of two points each
		detail = open(trip).get();
		detail.findViewById(R.id.layout_cycling_record_detail_map_clicker).performClick();
		assertEquals(4, shadowOf(detail).getNextStartedActivity().getParcelableArrayListExtra("points").size());
	}

	/**
	 * Opens the photo full screen, saves it through the long-press dialog, and closes it with a
	 * tap.
	 */
	@Test
	public void fullScreenPhotoIsSavedToTheSdCard() throws Exception {
		CyclingRecordDetailActivity detail = open(seedTrack(newUser())).get();
		ListView list = list(detail);
		list.setSelection(1);
		PhotoModel photo = (PhotoModel) list.getItemAtPosition(1);
		// The detail caches the downloaded photo in its files dir under a name derived from the
		// URL; the test waits up to 5000 ms for that file before tapping.
		File cached = new File(detail.getFilesDir(), Tools.getFileNameFromUrl(photo.path));
		AppStart.runUntil(cached::exists, 5000);
		list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.item_record_detail_photo).performClick();
		RecordPhotoActivity screen = AppStart.follow(RecordPhotoActivity.class, shadowOf(detail).getNextStartedActivity()).get();
		View image = screen.findViewById(R.id.activity_record_photo_image);
		image.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_save_photo_do).performClick();
		// Expected location of the saved copy: under the external storage dir, with the cached
		// file's name.
		File saved = new File(Environment.getExternalStorageDirectory(), "talletia/image/" + cached.getName());
		assertEquals("照片已保存到" + saved.getPath(), ShadowToast.getTextOfLatestToast());
		// A non-empty file shows the bytes were copied, not only that the toast appeared.
		assertTrue(saved.length() > 0);
		image.performClick();
		assertTrue(screen.isFinishing());
	}

	/**
	 * Tapping like, comment or share on a private record only shows a toast; nothing is started
	 * and the like count stays 0.
	 */
	@Test
	public void privateRecordBlocksLikeCommentAndShare() throws Exception {
		// Signs in first from a fresh guide, so the private record belongs to the signed-in user.
		String token = signIn(new Intent(RuntimeEnvironment.getApplication(), LoginGuideActivity.class));
		int uid = SharedPreferencesTools.getMyUid(RuntimeEnvironment.getApplication());
		// only the owner's own list shows a private record
		CyclingRecordDetailActivity detail = open(new Intent().putExtra("data", seedTrack(token, uid, 1, -1)).putExtra("position", 0));
		for (int id : new int[] { R.id.activity_cycling_record_detail_option_like, R.id.activity_cycling_record_detail_option_comment,
				R.id.content_title_right_btn }) {
			// The toast is cleared before each tap, so the assertion sees only this tap's toast.
			ShadowToast.reset();
			detail.findViewById(id).performClick();
			assertEquals("这是一条私密记录", ShadowToast.getTextOfLatestToast());
		}
		// None of the three taps may have started an activity, including the login guide.
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
		assertEquals("0", text(detail, R.id.activity_cycling_record_detail_option_like));
	}

	/**
	 * A record deleted after the timeline listed it opens a page that toasts and disables every
	 * action.
	 */
	@Test
	public void aRecordThatIsGoneDisablesThePage() throws Exception {
		JSONObject owner = newUser();
		RecordModel model = seedTrack(owner);
		// The timeline is loaded while the record still exists, so its row is still there to tap
		// after the delete.
		hotRows();
		post("deleteTrack", owner.getString("token"), new JSONObject().put("track_id", model.id));
		CyclingRecordDetailActivity detail = open(model).get();
		assertEquals("记录不存在或已删除", ShadowToast.getTextOfLatestToast());
		for (int id : new int[] { R.id.activity_cycling_record_detail_option_like, R.id.activity_cycling_record_detail_option_comment,
				R.id.activity_cycling_record_detail_option_favorite, R.id.content_title_right_btn,
				R.id.layout_cycling_record_detail_header_user_avatar }) {
			assertFalse(detail.findViewById(id).isEnabled());
		}
	}

	/**
	 * Opened with only a trackId string, the detail loads the record from the server, and when
	 * finished it sets no result intent.
	 */
	@Test
	public void openedByTrackIdFromAMessageLoadsTheRecordAndReturnsNoCounts() throws Exception {
		RecordModel model = seedTrack(newUser());
		CyclingRecordDetailActivity detail = open(new Intent().putExtra("trackId", String.valueOf(model.id)));
		assertEquals("西湖一圈", text(detail, R.id.layout_cycling_record_detail_header_title));
		// Position 1 is the seeded photo; its description comes from the loaded record.
		assertEquals("江边", ((PhotoModel) list(detail).getItemAtPosition(1)).description);
		detail.finish();
		assertEquals(null, shadowOf(detail).getResultIntent());
	}

	/**
	 * With eight likers the header shows the count, and its more view opens the liker list with
	 * the track id and count as extras.
	 */
	@Test
	public void moreThanSevenLikersShowTheirCountWhichOpensTheLikerList() throws Exception {
		RecordModel model = seedTrack(newUser());
		for (int i = 0; i < 8; i++) {
			// Each like comes from a newly created user.
			post("likeTrack", newUser().getString("token"), new JSONObject().put("track_id", model.id).put("new_state", 1));
		}
		CyclingRecordDetailActivity detail = open(model).get();
		assertEquals("8", text(detail, R.id.layout_cycling_record_detail_header_liked_count));
		detail.findViewById(R.id.layout_cycling_record_detail_header_liked_more).performClick();
		Intent started = shadowOf(detail).getNextStartedActivity();
		assertEquals(TrackLikeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(model.id, started.getLongExtra("trackId", 0));
		assertEquals(8, started.getIntExtra("count", 0));
	}
}
