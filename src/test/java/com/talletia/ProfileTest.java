/*
 * Exercises profiles, record lists, achievements, likers and messages against a test server that
 * is reset before each test. Static helpers imported from TimelineTest register users, upload
 * tracks, act on them, log in and read view texts and list titles. draft writes local rows
 * straight into the track content provider, as an unsent ride leaves them. page opens a main-menu
 * fragment by position and tag, and showProfileTab switches the profile's tab host. profileTab
 * returns the view of the fragment then shown in the content area, so it must follow
 * showProfileTab. Lists page on pull, and drafts are merged ahead of server records.
 */
package com.talletia;

import static com.talletia.TimelineTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.talletia.Talletia.CyclingRecordDetailActivity;
import com.talletia.Talletia.CyclingRecordEditActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.Talletia.TrackLikeActivity;
import com.talletia.Talletia.UserProfileActivity;
import com.talletia.Talletia.UserSettingActivity;
import com.talletia.db.Constants;
import com.talletia.model.LoginModel;
import com.talletia.model.RecordModel;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.view.pullToRefresh.PullToRefreshBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** T5-T7, T14, T15, T20: profiles, records with local drafts, achievements, likers, messages. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void emptyServer() {
		// A fresh server per test keeps users, tracks and likes of earlier tests out of the
		// counts.
		newServer();
	}

	/** A record of the local table, as a ride not yet uploaded leaves it. */
	static void draft(long id, int uid, String title, int status) {
		ContentValues row = new ContentValues();
		// create_time is given the id, so a larger id also means a later creation.
		row.put("id", id);
		row.put("type", 4);
		row.put("uid", uid);
		row.put("title", title);
		// The tests use status 1 for rows the record list shows; rows with status 0 or 4 are left
		// out of it.
		row.put("status", status);
		row.put("track", "[]");
		row.put("create_time", id);
		app.getContentResolver().insert(Constants.Track.URI, row);
	}

	/** Opens a page of the main menu. */
	static Fragment page(MainActivity main, int position, String tag) {
		ListView menu = (ListView) main.findViewById(R.id.activity_main_menu);
		// The click passes a null view to the list's item listener. Idling lets the fragment
		// transaction commit; without it, the tag lookup returns null.
		menu.performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getFragmentManager().findFragmentByTag(tag);
	}

	static void showProfileTab(UserProfileActivity profile, String tag) {
		((TabHost) profile.findViewById(R.id.activity_user_profile_tabhost)).setCurrentTabByTag(tag);
		// Switching tabs posts fragment work, and this idle is what lets profileTab see the new
		// fragment.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View profileTab(UserProfileActivity profile) {
		// Only the fragment currently in the content container is found.
		return profile.getFragmentManager().findFragmentById(R.id.activity_user_profile_real_content).getView();
	}

	@Test
	public void likersGridPagesAndOpensTheirProfiles() throws Exception {
		LoginModel owner = register("阿明", 1);
		long track = upload(owner, "环岛路", "厦门", 5000, 0);
		LoginModel liker = null;
		// There are 21 likers, one more than the 20 on the first page. The loop leaves liker
		// pointing at the 21st, whose profile is opened later.
		for (int i = 1; i <= 21; i++) {
			liker = register("粉丝" + i, 2);
			act(liker, "/likeTrack", track, new JSONObject().put("new_state", 1));
		}
		// Eleven public records and one private one: the first page shows 10, a pull adds the
		// 11th, and the private one never appears to another user.
		for (int i = 1; i <= 11; i++) {
			upload(liker, "路" + i, "厦门", 5000, 0);
		}
		upload(liker, "私密", "厦门", 5000, 1);
		// The viewer is a third user, so the profile opened is someone else's and its settings
		// button stays hidden.
		login(register("我", 1));

		// The title count comes from the "count" extra, here 21.
		Intent likers = new Intent(app, TrackLikeActivity.class).putExtra("trackId", track).putExtra("count", 21);
		TrackLikeActivity grid = AppStart.follow(TrackLikeActivity.class, likers).get();
		assertEquals("21人赞过", text(grid.getWindow().getDecorView(), R.id.content_title));
		PullToRefreshBase<?> refresh = (PullToRefreshBase<?>) grid.findViewById(R.id.activity_track_like_pull_to_refresh_view);
		GridView avatars = (GridView) refresh.getRefreshableView();
		assertEquals(20, avatars.getCount());
		// Row 0 holds the 21st liker, so likers are listed newest first.
		assertEquals("粉丝21", text(avatars.getAdapter().getView(0, null, avatars), R.id.item_track_like_username));
		// Pulling with false appends the next page: the grid grows from 20 to 21.
		pull(refresh, false);
		assertEquals(21, avatars.getCount());

		avatars.performItemClick(null, 0, 0);
		UserProfileActivity profile = AppStart.follow(UserProfileActivity.class, shadowOf(grid).getNextStartedActivity()).get();
		assertEquals("粉丝21", text(profile.getWindow().getDecorView(), R.id.activity_user_profile_name));
		assertEquals(View.GONE, profile.findViewById(R.id.activity_user_profile_setting).getVisibility());
		Fragment tab = profile.getFragmentManager().findFragmentById(R.id.activity_user_profile_real_content);
		ListView records = list(tab);
		assertEquals(10, titles(records).size());
		// Another user's records show no option button.
		assertEquals(View.GONE, records.getAdapter().getView(0, null, records)
				.findViewById(R.id.item_user_record_option_btn).getVisibility());
		pull((PullToRefreshBase<?>) tab.getView().findViewById(R.id.fragment_record_list_pull_to_refresh), false);
		// After the pull the list holds all eleven public records, newest first, with the private
		// one absent.
		assertEquals("[路11, 路10, 路9, 路8, 路7, 路6, 路5, 路4, 路3, 路2, 路1]", titles(records).toString());

		showProfileTab(profile, "favorite");
		// The favourite tab shows its empty message because this user has no favourites.
		assertEquals(app.getString(R.string.message_favorite_list_empty),
				text(profileTab(profile), R.id.fragment_record_list_empty_message));

		// Achievements count every record of hers: 60 km in 6 h, the fastest at 30 km/h.
		showProfileTab(profile, "achievement");
		View achievement = profileTab(profile);
		// Eight texts are joined by spaces. The total is 60.0, from all twelve records of 5000
		// including the private one. Max speed is 30.0 and the average is 10.0 = 60 km / 6 h, each
		// followed by its appraisal label. The hint and the milestone text with 140.0 are compared
		// as shown.
		assertEquals("她的总里程 60.0 骑行入门 140.0 30.0 迅捷 10.0 悠闲",
				text(achievement, R.id.fragment_achievement_distance_hint) + " "
						+ text(achievement, R.id.fragment_achievement_distance_value) + " "
						+ text(achievement, R.id.fragment_achievement_distance_milestone) + " "
						+ text(achievement, R.id.fragment_achievement_distance_milestone_value) + " "
						+ text(achievement, R.id.fragment_achievement_max_speed_value) + " "
						+ text(achievement, R.id.fragment_achievement_max_speed_appraise) + " "
						+ text(achievement, R.id.fragment_achievement_average_speed_value) + " "
						+ text(achievement, R.id.fragment_achievement_average_speed_appraise));
	}

	@Test
	public void ownProfileOpensSettingsAndReloadsAfterThem() throws Exception {
		// A fresh user with no records, so the record tab shows the my_record_empty message.
		LoginModel me = login(register("我", 1));
		UserProfileActivity profile = AppStart.follow(UserProfileActivity.class,
				new Intent(app, UserProfileActivity.class).putExtra("userinfo", me.userinfo)).get();
		assertEquals(app.getString(R.string.my_record_empty), text(profileTab(profile), R.id.fragment_record_list_empty_message));
		// The settings button is visible only on one's own profile.
		profile.findViewById(R.id.activity_user_profile_setting).performClick();
		Intent settings = shadowOf(profile).getNextStartedActivity();
		assertEquals(UserSettingActivity.class.getName(), settings.getComponent().getClassName());
		me.userinfo.name = "新名字";
		// The new name is written to shared preferences directly. Then the RESULT_OK result alone
		// must make the profile reload its header from there.
		SharedPreferencesTools.saveUserInfo(app, me.userinfo);
		result(profile, settings, Activity.RESULT_OK, null);
		assertEquals("新名字", text(profile.getWindow().getDecorView(), R.id.activity_user_profile_name));
	}

	@Test
	public void myRecordsPutLocalDraftsOnTopAndDelete() throws Exception {
		LoginModel me = login(register("我", 1));
		// The server id of this record is reused below as a draft id.
		long morning = upload(me, "早骑", "厦门", 5000, 0);
		upload(me, "晚骑", "厦门", 5000, 0);
		// This raw upload is the untitled private watch record: from 2, privacy 1, 10000 distance,
		// 1800 s and a max speed of 15.
		post("/uploadRideTrack", me.token, new JSONObject().put("title", "").put("from", 2).put("privacy", 1)
				.put("distance", 10000).put("duration", 1800).put("max_speed", 15));
		// This draft has the same id as the uploaded record above.
		draft(morning, me.userinfo.uid, "早骑", 1);
		draft(1700000000000L, me.userinfo.uid, "草稿", 1);
		// Status 4 keeps this row out of the list.
		draft(1700000000001L, me.userinfo.uid, "已上传", 4);
		MainActivity main = AppStart.launchToMain().get();
		Fragment records = page(main, 2, "MyRecord");
		assertEquals(app.getString(R.string.title_my_record),
				text(main.findViewById(R.id.fragment_my_record_content).getRootView(), R.id.content_title));
		ListView list = list(records);
		// Drafts with status 1 come first, then server records newest first. The record with the
		// draft's id appears once, as the draft.
		assertEquals("[草稿, 早骑, , 晚骑]", titles(list).toString());

		// An untitled private watch record is a stats card (max speed at least 1.2 x average) and opens nothing.
		View card = list.getAdapter().getView(2, null, list);
		assertEquals(View.VISIBLE, card.findViewById(R.id.item_user_record_watch_root_layout).getVisibility());
		// 10000 in 1800 s gives 10.0 km and 20.0 km/h. The posted max of 15 shows as 24.0, which
		// is 1.2 × 20. The 1800 s duration is formatted as 00:30:00.
		assertEquals("10.0 20.0 24.0 00:30:00", text(card, R.id.item_user_record_watch_distance) + " "
				+ text(card, R.id.item_user_record_watch_average_speed) + " "
				+ text(card, R.id.item_user_record_watch_max_speed) + " " + text(card, R.id.item_user_record_watch_duration));
		list.performItemClick(null, 2, 0);
		// Clicking the stats card starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		// T19: the option menu's first item opens the record's editor.
		list.getAdapter().getView(titles(list).indexOf("晚骑"), null, list)
				.findViewById(R.id.item_user_record_option_btn).performClick();
		// Item 0 of the option menu is edit.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent edit = shadowOf(main).getNextStartedActivity();
		// Action, target class and the passed record's title are joined so that one assertion
		// checks all three.
		assertEquals("Talletia.Action.Track.Edit " + CyclingRecordEditActivity.class.getName() + " 晚骑",
				edit.getAction() + " " + edit.getComponent().getClassName() + " "
						+ ((RecordModel) edit.getParcelableExtra("data")).title);

		// A server record is deleted on the server, a local draft only in the local table.
		for (String title : new String[] { "晚骑", "草稿" }) {
			// The index is looked up again on each pass because every deletion shifts the rows.
			list.getAdapter().getView(titles(list).indexOf(title), null, list)
					.findViewById(R.id.item_user_record_option_btn).performClick();
			// Item 1 is delete, and the positive button confirms it. The idle lets the deletion
			// and its toast finish.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		}
		// The draft with the server id and the untitled card remain.
		assertEquals("[早骑, ]", titles(list).toString());
		// Two server tracks remain: the one the draft shares its id with, and the untitled one.
		assertEquals(2, post("/getRideTracksTimeLine", me.token, new JSONObject().put("filter_type", 0)
				.put("uid", me.userinfo.uid)).getJSONArray("tracks").length());
		// The draft deleted from the list is also gone from the local table.
		try (Cursor cursor = app.getContentResolver().query(Constants.Track.URI, null, "title=?", new String[] { "草稿" }, null)) {
			assertEquals(0, cursor.getCount());
		}
	}

	@Test
	public void withoutLoginMyRecordsShowOnlyUnsyncedLocalRows() {
		// With uid -1 and no login, the status 1 row shows and the status 0 row does not.
		draft(1, -1, "未上传", 1);
		draft(2, -1, "旧记录", 0);
		MainActivity main = AppStart.launchToMain().get();
		Fragment records = page(main, 2, "MyRecord");
		assertEquals("[未上传]", titles(list(records)).toString());
		// A refresh pull while logged out still shows only the local row.
		pull((PullToRefreshBase<?>) records.getView().findViewById(R.id.fragment_record_list_pull_to_refresh), true);
		assertEquals("[未上传]", titles(list(records)).toString());
	}

	@Test
	public void messagesListCommentsAndLikesWithAnUnreadBadge() throws Exception {
		LoginModel me = register("我", 1), fan = register("小红", 2);
		long track = upload(me, "环岛路", "厦门", 5000, 0);
		// One like and one comment give the owner two unread messages.
		act(fan, "/likeTrack", track, new JSONObject().put("new_state", 1));
		act(fan, "/comment", track, new JSONObject().put("content", "好棒"));
		login(me);
		ActivityController<MainActivity> controller = AppStart.launchToMain();
		MainActivity main = controller.get();
		ListView menu = (ListView) main.findViewById(R.id.activity_main_menu);
		View badge = menu.getAdapter().getView(3, null, menu).findViewById(R.id.item_main_behind_menu_count);
		// The badge shows 2 and is visible before the messages page has been opened.
		assertEquals("2 " + View.VISIBLE, ((TextView) badge).getText() + " " + badge.getVisibility());
		main.showMenu();
		View shown = menu.getChildAt(3).findViewById(R.id.item_main_behind_menu_count);
		int[] at = new int[2];
		shown.getLocationInWindow(at);
		// With the menu open, the badge's right edge must lie at or left of the translationX of
		// the sliding menu's second child, so that child does not cover it.
		assertTrue(at[0] + shown.getWidth() <= main.getSlidingMenu().getChildAt(1).getTranslationX());

		Fragment messages = page(main, 3, "message");
		ListView list = ((PullToRefreshBase<ListView>) messages.getView()
				.findViewById(R.id.fragment_message_pull_to_refresh)).getRefreshableView();
		// The comment, made after the like, is row 0, so messages run newest first.
		View comment = list.getAdapter().getView(0, null, list), like = list.getAdapter().getView(1, null, list);
		assertEquals("小红 好棒", text(comment, R.id.item_message_username) + " " + text(comment, R.id.item_message_content));
		// The like row's username view is empty, which is why the expected text starts with a
		// space; the name is part of the content text.
		assertEquals(" 小红 赞了你的骑行记录", text(like, R.id.item_message_username) + " " + text(like, R.id.item_message_content));
		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(CyclingRecordDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The track id is sent to the detail screen as a string extra.
		assertEquals(String.valueOf(track), detail.getStringExtra("trackId"));

		// Read messages leave the badge; a deleted track takes its messages along.
		controller.pause().resume();
		// After pause and resume the idle lets the menu recount; opened messages no longer count
		// as unread.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, menu.getAdapter().getView(3, null, menu)
				.findViewById(R.id.item_main_behind_menu_count).getVisibility());
		post("/deleteTrack", me.token, new JSONObject().put("track_id", track));
		// After the server deletes the track, a refresh pull drops both of its messages and the
		// empty view shows.
		pull((PullToRefreshBase<?>) messages.getView().findViewById(R.id.fragment_message_pull_to_refresh), true);
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, messages.getView().findViewById(R.id.fragment_message_empty).getVisibility());
	}
}
