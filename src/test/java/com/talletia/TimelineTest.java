/*
 * Tests the trip screen's hot, city and favourite timelines and its city filter against a server
 * that is emptied before each test. Static helpers create data only through the server's HTTP
 * endpoints (register, upload, like, favourite) and store a login as the login screen would. Other
 * helpers simulate pulls, tab changes and returned activity results, idling the main looper
 * afterwards so the UI has settled before assertions. Lists are read through the current tab
 * fragment's pull-to-refresh list, counting only RecordModel rows, so headers and footers are
 * ignored.
 */
package com.talletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.talletia.Talletia.CitySelectActivity;
import com.talletia.Talletia.CyclingActivity;
import com.talletia.Talletia.CyclingRecordDetailActivity;
import com.talletia.Talletia.LoginGuideActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.TopicActivity;
import com.talletia.Talletia.R;
import com.talletia.model.LoginModel;
import com.talletia.model.RecordModel;
import com.talletia.model.UserInfoModel;
import com.talletia.tools.HttpTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.view.pullToRefresh.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** T1-T4 and T6: the trip screen, the hot and city timelines, the city filter, favourites. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

	static Application app;
	/**
	 * Counts registrations across the whole test run and is never reset, so each register call
	 * gets a new phone number even after the server is replaced.
	 */
	private static int sPhone;

	/** Each test starts with an empty server. */
	@Before
	public void emptyServer() {
		newServer();
	}

	static void newServer() {
		app = RuntimeEnvironment.getApplication();
		// The application's onCreate has already started a server for this test; stopping it and
		// clearing the field lets startServer build a new, empty one.
		AppStart.server.stop();
		AppStart.server = null;
		AppStart.startServer();
	}

	static JSONObject post(String path, String token, JSONObject body) throws Exception {
		// The token goes as a query parameter only when non-null; the body is the JSON object's
		// text.
		String reply = HttpTools.httpPostRequest("http://server" + path + (token == null ? "" : "?token=" + token),
				body.toString());
		// Any reply whose code is not 0 fails the test, with the raw reply as the message.
		assertEquals(reply, 0, new JSONObject(reply).getInt("code"));
		return new JSONObject(reply);
	}

	/** Registers a user through the server's endpoints. */
	static LoginModel register(String name, int gender) throws Exception {
		// The pre-increment makes the first phone 19900000001, then 19900000002, and so on.
		String phone = String.valueOf(19900000000L + ++sPhone);
		post("/getVerifyCode", null, new JSONObject().put("phone", phone));
		// The verification code is read straight from the server's record for this phone.
		JSONObject reply = post("/register", null, new JSONObject().put("phone", phone).put("password", "pw")
				.put("verify_code", AppStart.server.verifyCode(phone)).put("user_name", name).put("gender", gender));
		// The model is filled by hand from the register reply plus the given name and gender, with
		// an empty avatar URL.
		LoginModel login = new LoginModel();
		login.token = reply.getString("token");
		login.userinfo = new UserInfoModel();
		login.userinfo.uid = reply.getInt("uid");
		login.userinfo.name = name;
		login.userinfo.avatar_url = "";
		login.userinfo.gender = gender;
		return login;
	}

	/** Stores the login as the login screen does. */
	static LoginModel login(LoginModel login) {
		SharedPreferencesTools.saveLoginInfo(app, login);
		return login;
	}

	/** Uploads a ride record; returns its id. */
	static long upload(LoginModel user, String title, String city, int meters, int privacy) throws Exception {
		// Every upload lasts 1800 s, has max speed 30, the same date and one track point; only
		// title, city, distance and privacy vary, and a privacy of 1 marks a record the hot list
		// must not show.
		return post("/uploadRideTrack", user.token, new JSONObject().put("title", title).put("desc", "")
				.put("city", city).put("distance", meters).put("duration", 1800).put("max_speed", 30)
				.put("date_time", "2026-12-01 08:00:00").put("privacy", privacy).put("from", 1).put("track", new JSONArray()
						.put(new JSONObject().put("lat", 24.44).put("lon", 118.08)))).getLong("id");
	}

	static void act(LoginModel user, String path, long trackId, JSONObject body) throws Exception {
		// The track id is added to the caller's body object itself.
		post(path, user.token, body.put("track_id", trackId));
	}

	/** Pulls the view down at its start or up at its end, as a finger does. */
	static void pull(PullToRefreshBase<?> view, boolean down) {
		AbsListView list = (AbsListView) view.getRefreshableView();
		// Selecting the first or last row puts the list at its start or end, so the pull counts as
		// a refresh (down) or a load-more (up).
		list.setSelection(down ? 0 : list.getCount() - 1);
		// Re-measuring and laying out at the current size applies the selection before any touch
		// arrives.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		// The gesture starts at the view's centre and moves by dy: for a down pull on a view 800
		// high, it goes down at y 400, moves to 500 and 700, then up at 700.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f, dy = down ? 300 : -300;
		long time = SystemClock.uptimeMillis();
		for (float[] event : new float[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, dy / 3 },
				{ MotionEvent.ACTION_MOVE, dy }, { MotionEvent.ACTION_UP, dy } }) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, (int) event[0], x, y + event[1], 0));
		}
		// Idling the main looper runs whatever the release posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands an activity's result back to the screen that started it. */
	static void result(Activity activity, Intent request, int code, Intent data) {
		// The shadow delivers the result to onActivityResult for that request; the idle lets the
		// screen apply it.
		shadowOf(activity).receiveResult(request, code, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void showTab(TabHost tabs, String tag) {
		tabs.setCurrentTabByTag(tag);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Fragment tab(MainActivity main) {
		// The current tab's fragment is whatever occupies fragment_main_real_content, so the
		// result changes with the tab shown.
		return main.getFragmentManager().findFragmentById(R.id.fragment_main_real_content);
	}

	static ListView list(Fragment page) {
		return ((PullToRefreshBase<ListView>) page.getView().findViewById(R.id.fragment_record_list_pull_to_refresh))
				.getRefreshableView();
	}

	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Only RecordModel rows are counted, so header and footer positions never add titles.
			if (list.getItemAtPosition(i) instanceof RecordModel) {
				titles.add(((RecordModel) list.getItemAtPosition(i)).title);
			}
		}
		return titles;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Chooses the city label's row whose text is given, as T1 does, and hands the result back. */
	static void chooseCity(MainActivity main, String city, int count) {
		main.findViewById(R.id.fragment_main_select_city).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		CitySelectActivity select = AppStart.follow(CitySelectActivity.class, request).get();
		ListView rows = (ListView) select.findViewById(R.id.activity_city_select_list);
		// count checks the total rows first; each row's name is read from a freshly built adapter
		// view.
		assertEquals(count, rows.getCount());
		for (int i = 0; i < rows.getCount(); i++) {
			if (city.equals(text(rows.getAdapter().getView(i, null, rows), R.id.item_select_city_name))) {
				rows.performItemClick(null, i, 0);
				break;
			}
		}
		// If no row's text matched, nothing was clicked and this check fails.
		assertTrue(select.isFinishing());
		// The selection's own result intent is handed back to the main screen as RESULT_OK.
		result(main, request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
	}

	@Test
	public void hotTimelinePagesAndOpensTopics() throws Exception {
		LoginModel rider = register("阿明", 1), fan = register("小红", 2);
		for (int i = 1; i <= 12; i++) {
			// Twelve public records with distances from 1 km to 12 km, then one private record
			// that must never appear.
			upload(rider, "骑行" + i, "厦门", 1000 * i, 0);
		}
		upload(rider, "私密", "厦门", 1000, 1);
		// Track id 3 is the third upload, so the liked record leads the hot list and the rest
		// follow newest first, as the full order asserted after the load-more shows.
		act(fan, "/likeTrack", 3, new JSONObject().put("new_state", 1));
		MainActivity main = AppStart.launchToMain().get();
		PullToRefreshBase<?> refresh = (PullToRefreshBase<?>) main.findViewById(R.id.fragment_record_list_pull_to_refresh);
		ListView list = list(tab(main));
		// The first page holds 10 of the 12 public records.
		assertEquals(10, titles(list).size());
		assertEquals("骑行3", titles(list).get(0));
		// Adapter position 1 is the first record, position 0 being a header; 3000 m shows with two
		// decimals, with 1 like and 0 comments.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("阿明 骑行3 厦门 3.00公里 1 0", text(row, R.id.item_record_username) + " "
				+ text(row, R.id.item_record_title) + " " + text(row, R.id.item_record_city) + " "
				+ text(row, R.id.item_record_distance) + " " + text(row, R.id.item_record_like_count) + " "
				+ text(row, R.id.item_record_comment_count));

		// A row opens the detail screen, whose counts come back into the row.
		list.performItemClick(null, 1, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(CyclingRecordDetailActivity.class.getName(), detail.getComponent().getClassName());
		RecordModel seen = new RecordModel();
		seen.id = ((RecordModel) detail.getParcelableExtra("data")).id;
		seen.visitCount = 1000;
		result(main, detail, Activity.RESULT_OK, new Intent().putExtra("position", detail.getIntExtra("position", -1))
				.putExtra("data", seen));
		// A returned visit count of 1000 shows as "999+", so counts above 999 are capped in the
		// row text.
		assertEquals("999+", text(list.getAdapter().getView(1, null, list), R.id.item_record_visit_count));

		// Pulling up at the end loads the remaining two records: 12 in all.
		pull(refresh, false);
		assertEquals("[骑行3, 骑行12, 骑行11, 骑行10, 骑行9, 骑行8, 骑行7, 骑行6, 骑行5, 骑行4, 骑行2, 骑行1]",
				titles(list).toString());
		pull(refresh, false);
		// A further load-more finds nothing, toasts the no-more message and keeps all 12.
		assertEquals(app.getString(R.string.no_more_message), ShadowToast.getTextOfLatestToast());
		assertEquals(12, titles(list).size());
		pull(refresh, true);
		// Pulling down reloads just the first page of 10.
		assertEquals(10, titles(list).size());

		// The topic banner advances every 5 s; a tap opens the topic's page.
		ViewPager pager = (ViewPager) main.findViewById(R.id.layout_fragment_hot_topic_pager);
		assertEquals(3, pager.getAdapter().getCount());
		// Five seconds of fake time move the three-topic banner from item 0 to item 1.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(1, pager.getCurrentItem());
		pager.getChildAt(1).performClick();
		TopicActivity topic = AppStart.follow(TopicActivity.class, shadowOf(main).getNextStartedActivity()).get();
		// The opened topic page shows the topic's title and has loaded its page URL in the
		// WebView.
		assertEquals("周末去集美", text(topic.getWindow().getDecorView(), R.id.content_title));
		assertTrue(shadowOf((WebView) topic.findViewById(R.id.activity_topic_webpage)).getLastLoadedUrl()
				.endsWith("topic1.html"));
		// A refresh shows the first topic again, the one a tap opens.
		pull(refresh, true);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void tripScreenFiltersByCityAndOpensTheMenus() throws Exception {
		LoginModel rider = register("阿明", 1);
		upload(rider, "环岛路", "厦门", 5000, 0);
		upload(rider, "长安街", "北京", 5000, 0);
		// Both "厦门" and "厦门市" records appear once the filter is set, so the filter matches either
		// form of the name.
		upload(rider, "集美", "厦门市", 5000, 0);
		MainActivity main = AppStart.launchToMain().get();
		main.findViewById(R.id.fragment_main_menu_icon).performClick();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		// The sliding menu is closed again before the "+" menu is tried.
		main.showContent();

		// The "+" menu opens and its ride item starts a ride.
		ViewGroup satellite = (ViewGroup) main.findViewById(R.id.fragment_main_satellite_menu);
		main.findViewById(R.id.layout_satellite_img).performClick();
		// Tapping the satellite image makes the ride item visible; the ride starts with trip_id
		// "-1".
		assertEquals(View.VISIBLE, satellite.getChildAt(1).getVisibility());
		satellite.getChildAt(1).performClick();
		Intent ride = shadowOf(main).getNextStartedActivity();
		assertEquals(CyclingActivity.class.getName(), ride.getComponent().getClassName());
		assertEquals("-1", ride.getStringExtra("trip_id"));

		// Rows: located city, all cities, the server's 5 hot cities, the shipped city file.
		main.findViewById(R.id.fragment_main_select_city).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		CitySelectActivity select = AppStart.follow(CitySelectActivity.class, request).get();
		ListView rows = (ListView) select.findViewById(R.id.activity_city_select_list);
		// The located row starts as the locating text; after the fix, the test waits for the
		// failed text.
		assertEquals(app.getString(R.string.city_locating), text(rows.getAdapter().getView(0, null, rows), R.id.item_select_city_name));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(24.44);
		fix.setLongitude(118.08);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) select.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		AppStart.runUntil(() -> app.getString(R.string.city_locate_failed).equals(
				text(rows.getAdapter().getView(0, null, rows), R.id.item_select_city_name)), 5000);
		rows.performItemClick(null, 0, 0);
		// Tapping the row with the failed location keeps the selection screen open.
		assertFalse(select.isFinishing());
		// Rows 0 and 1 are fixed, rows 2 to 6 the five hot cities, so row 6 is the last hot city.
		assertEquals("Xiamen", text(rows.getAdapter().getView(6, null, rows), R.id.item_select_city_name));
		// the first letter's section starts after the two fixed rows and the 5 hot cities
		Object first = ((List<?>) ReflectionHelpers.getField(select, "mCityList")).get(0);
		select.onTouchingLetterChanged(ReflectionHelpers.getField(first, "letter"));
		// The first shipped city's letter selects row 7: after the 2 fixed rows and the 5 hot
		// cities.
		assertEquals(2 + 5, rows.getSelectedItemPosition());
		rows.performItemClick(null, 6, 0);
		result(main, request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		// The label shows the chosen city and the hot list holds only the two Xiamen records.
		assertEquals("Xiamen", text(main.getWindow().getDecorView(), R.id.fragment_main_select_city));
		assertEquals("[集美, 环岛路]", titles(list(tab(main))).toString());

		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The city tab keeps the same filter as the hot tab.
		showTab(tabs, "city");
		assertEquals("[集美, 环岛路]", titles(list(tab(main))).toString());

		// The server's newer city file was downloaded: the next selection lists its 8 cities.
		chooseCity(main, "Shanghai", 2 + 5 + 8);
		// Shanghai has no records, so the list is empty and the empty layout is shown with the
		// city message.
		assertEquals(0, titles(list(tab(main))).size());
		assertEquals(app.getString(R.string.message_city_list_empty), text(tab(main).getView(), R.id.fragment_record_list_empty_message));
		assertEquals(View.VISIBLE, tab(main).getView().findViewById(R.id.fragment_record_list_empty_layout).getVisibility());

		// "All cities" clears the filter.
		chooseCity(main, app.getString(R.string.all_city), 2 + 5 + 8);
		// Clearing the filter puts back the generic city label and lists all three records.
		assertEquals(app.getString(R.string.city), text(main.getWindow().getDecorView(), R.id.fragment_main_select_city));
		assertEquals("[集美, 长安街, 环岛路]", titles(list(tab(main))).toString());
	}

	@Test
	public void favouritesAskForLoginThenListMine() throws Exception {
		LoginModel rider = register("阿明", 1), me = register("小红", 2);
		long track = upload(rider, "环岛路", "厦门", 5000, 0);
		act(me, "/favoriteTrack", track, new JSONObject().put("new_state", 1));
		MainActivity main = AppStart.launchToMain().get();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);

		// Not logged in: the login guide opens; cancelling it goes back to the hot tab.
		showTab(tabs, "favorite");
		// The city label is hidden on the favourite tab.
		assertEquals(View.GONE, main.findViewById(R.id.fragment_main_select_city).getVisibility());
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginGuideActivity.class.getName(), guide.getComponent().getClassName());
		// A cancelled login guide sends the tab host back to the hot tab.
		result(main, guide, Activity.RESULT_CANCELED, null);
		assertEquals("hot", tabs.getCurrentTabTag());

		// Logging in there loads my favourites.
		showTab(tabs, "favorite");
		guide = shadowOf(main).getNextStartedActivity();
		// Opening the tab again starts the guide again; the login is stored before the OK result,
		// as the login screen would do.
		login(me);
		result(main, guide, Activity.RESULT_OK, null);
		assertEquals("[环岛路]", titles(list(tab(main))).toString());
		// Unfavouriting on the server changes nothing on screen until the pull down reloads the
		// list, which then shows the empty-favourites message.
		act(me, "/favoriteTrack", track, new JSONObject().put("new_state", 0));
		pull((PullToRefreshBase<?>) tab(main).getView().findViewById(R.id.fragment_record_list_pull_to_refresh), true);
		assertEquals(app.getString(R.string.message_my_favorite_list_empty), text(tab(main).getView(), R.id.fragment_record_list_empty_message));
		assertEquals(View.VISIBLE, tab(main).getView().findViewById(R.id.fragment_record_list_empty_layout).getVisibility());
	}
}
