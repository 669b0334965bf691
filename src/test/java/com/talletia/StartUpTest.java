/*
 * Checks the app's start-up under Robolectric: the application's version and storage folder, the
 * launcher splash and its stored cover, the title library, UrlImageView's download cache and the
 * main screen's sliding menu. Tests reach the main screen through AppStart.launchToMain. They wait
 * on background work with AppStart.runUntil, which polls a condition up to a time limit in
 * milliseconds. Each test gets its own application instance, created as TestTalletiaApplication,
 * which starts the server replacement first.
 */
package com.talletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.Talletia.LauncherActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.Talletia.TalletiaApplication;
import com.talletia.model.LaunchCoverModel;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.TitleLibTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A1-A5 and M0: start-up, launch cover, title library, image loading, splash, main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	/**
	 * The application Robolectric created for this test; it serves as the Context for preferences,
	 * files and resources.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void appStartKeepsVersionAndMakesItsFolder() {
		assertEquals("2.6.0", TalletiaApplication.getVersionName());
		// The folder sits directly under external storage, which TestTalletiaApplication marks as
		// mounted before the app's own onCreate runs.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "talletia").isDirectory());
	}

	@Test
	public void splashOpensMainOnceAndShowsTheDownloadedCoverNextTime() {
		MainActivity main = AppStart.launchToMain().get();
		assertTrue(MainActivity.sRunning);
		LaunchCoverModel cover = SharedPreferencesTools.getLaunchCover(app);
		File file = Tools.getLaunchCoverFileFromUrl(app, cover.url);
		// The cover file must already be non-empty after the first launch, so it was saved during
		// that launch.
		assertTrue(file.length() > 0);
		// With a null md5 the expected value falls back to the file's own digest, so only the
		// file's presence is checked; with an md5 stored, the file's digest must equal it.
		assertEquals(cover.md5 == null ? Tools.getMD5(file) : cover.md5, Tools.getMD5(file));

		// A second launch shows the stored cover and, with the main screen open, opens no other.
		ActivityController<LauncherActivity> again = Robolectric.buildActivity(LauncherActivity.class).setup();
		ImageView image = (ImageView) again.get().findViewById(R.id.actvity_launcher_cover);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
		// Idling two seconds of fake time lets the splash's delayed step run; the second launcher
		// must then finish without starting any activity while the first main screen stays open.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(again.get().isFinishing());
		assertNull(shadowOf(again.get()).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	@Test
	public void relaunchWithoutFromGoesStraightToMain() {
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		// The redelivered intent carries no extras at all, and the launcher must answer it by
		// finishing at once and starting MainActivity.
		launcher.newIntent(new Intent(app, LauncherActivity.class));
		assertTrue(launcher.get().isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void titleLibraryKeepsHotAndUsualTitlesApart() throws Exception {
		// Usual titles arrive in the background, so the test waits up to 5 s for them before
		// reading either store.
		AppStart.runUntil(() -> SharedPreferencesTools.getUsualTitles(app).length() > 0, 5000);
		JSONArray hot = new JSONObject(SharedPreferencesTools.getHotTitles(app)).getJSONArray("titles");
		JSONArray usual = new JSONArray(SharedPreferencesTools.getUsualTitles(app));
		// Hot titles are an array under "titles" inside an object, usual titles a bare array;
		// joining their JSON text lets one contains check find the random title in either, and the
		// quotes make it match a whole element.
		String titles = hot.toString() + usual.toString();
		assertTrue(titles.contains("\"" + TitleLibTools.randomTitle(app) + "\""));
		// an MD5 keeps its leading zero
		assertEquals("0b5e3ff00e41a43679d8e3d71cd37b47", Tools.getMD5("ride4"));
		// The stream overload must give the same 32-digit result as the string overload for the
		// same bytes.
		assertEquals("0b5e3ff00e41a43679d8e3d71cd37b47", Tools.getMD5(new ByteArrayInputStream("ride4".getBytes("UTF-8"))));
	}

	@Test
	public void imageIsDownloadedOnceThenServedFromTheCache() {
		AppStart.runUntil(() -> SharedPreferencesTools.getLaunchCover(app).url != null, 5000);
		String url = SharedPreferencesTools.getLaunchCover(app).url;
		UrlImageView first = new UrlImageView(app);
		first.setImagePath(url, R.drawable.img_trip_default_2x, 10000);
		// A non-null tag marks a download in progress; the test waits for it to clear and then
		// expects a file named from the URL in the app's files directory.
		assertNotNull(first.getTag());
		AppStart.runUntil(() -> first.getTag() == null, 5000);
		assertTrue(new File(app.getFilesDir(), Tools.getFileNameFromUrl(url)).exists());

		UrlImageView second = new UrlImageView(app);
		second.setImagePath(url, R.drawable.img_trip_default_2x, 10000);
		// A second view given the same URL ends with no pending tag and shares the first view's
		// Bitmap object, so the image is taken from memory rather than fetched or decoded again.
		assertNull(second.getTag());
		assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(),
				((BitmapDrawable) second.getDrawable()).getBitmap());
	}

	@Test
	public void menuListsThePagesAndClosesOnBack() {
		MainActivity main = AppStart.launchToMain().get();
		// No login is stored at start, so the header shows the not-logged-in string.
		assertEquals(app.getString(R.string.not_login),
				((TextView) main.findViewById(R.id.activity_main_user_fullname)).getText().toString());
		ListView menu = (ListView) main.findViewById(R.id.activity_main_menu);
		// The menu adapter holds exactly one row per entry of the title array.
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.main_menu_title_array)).size(),
				menu.getAdapter().getCount());
		main.showMenu();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		// Back with the menu open only closes the menu; the activity is checked below to be still
		// alive.
		main.onBackPressed();
		assertFalse(main.getSlidingMenu().isMenuShowing());

		// A drag to the right opens the menu, unless it starts on the topic pager.
		View pager = main.findViewById(R.id.layout_fragment_hot_topic_pager);
		int[] at = new int[2];
		pager.getLocationOnScreen(at);
		// A drag at the pager's vertical middle is expected to stay with the pager; the same drag
		// 100 px below the pager's bottom edge opens the menu.
		drag(main, at[1] + pager.getHeight() / 2);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		drag(main, at[1] + pager.getHeight() + 100);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		assertFalse(main.isFinishing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_root).getVisibility());
	}

	/**
	 * Sends a rightward drag at height y in decor-view coordinates: down at x 20, moves every 20
	 * px from 40 to 200 with event times rising by the same number of milliseconds, then up at 200
	 * after 220 ms.
	 */
	private static void drag(MainActivity main, float y) {
		long now = SystemClock.uptimeMillis();
		View root = main.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
		for (int x = 40; x <= 200; x += 20) {
			root.dispatchTouchEvent(MotionEvent.obtain(now, now + x, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, 200, y, 0));
	}
}
