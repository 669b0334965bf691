/*
 * Tests the settings screen reached from the main screen: cache size and clearing, update check
 * with download, signature check and installer, the watch entry and the about page. Each test
 * calls settings, which launches the main screen once per test instance and then opens a fresh
 * settings activity on every call, so a later call shows current values. Files are written into
 * the app's storage before the screen opens, and server answers are awaited with AppStart.runUntil
 * before dialogs or toasts are checked.
 */
package com.talletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talletia.Talletia.AboutActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.Talletia.SettingsActivity;
import com.talletia.Talletia.WatchConnectingActivity;
import com.talletia.Talletia.WatchSettingActivity;
import com.talletia.model.UpdateModel;
import com.talletia.network.json.CheckUpdateRequest;
import com.talletia.server.TalletiaServer;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final String PACKAGE = "com.talletia.Talletia";

	/**
	 * JUnit makes a new instance for each test, so this is null at the start of every test.
	 */
	private MainActivity mMain;

	/** Opens the settings from the main screen, started once a test. */
	private Activity settings() {
		if (mMain == null) {
			mMain = AppStart.launchToMain().get();
		}
		mMain.findViewById(R.id.activity_main_settings).performClick();
		// Follows the intent the click started, so each call gives a new settings activity.
		return AppStart.follow(SettingsActivity.class, shadowOf(mMain).getNextStartedActivity()).get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Walks the view tree depth first and joins the text of every TextView, each followed by a
	 * newline; other views add nothing.
	 */
	private static String texts(View view) {
		if (view instanceof ViewGroup) {
			StringBuilder all = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
			return all.toString();
		}
		return view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
	}

	private static void write(File file, int bytes) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Zero-filled: only the size matters.
			out.write(new byte[bytes]);
		}
	}

	private static void clickPositive() {
		// Waits up to 5000 for the dialog, since it appears only once the server answers.
		AppStart.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so work posted by the click handler runs before the caller checks results.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void cacheSizeCountsTopFilesAndClearDeletesThem() throws IOException {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		write(new File(files, "avatar.jpg"), 3000000);
		File cover = new File(files, "cover/cover.png");
		write(cover, 5000000);
		Activity settings = settings();
		// Only files directly in the files directory count, truncated to whole units of 1024:
		// 3000000 / 1048576 is about 2.86, shown as 2m; counting the 5000000-byte file in cover
		// would give 7m.
		assertEquals("2m", text(settings, R.id.activity_settings_cache_size));

		settings.findViewById(R.id.activity_settings_clear_cache).performClick();
		clickPositive();
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
		assertEquals("0k", text(settings, R.id.activity_settings_cache_size));
		assertFalse(new File(files, "avatar.jpg").exists());
		// Clearing deletes the top-level files and leaves the subfolder's file.
		assertTrue(cover.exists());

		write(new File(files, "a.jpg"), 1536);
		// 1536 / 1024 is 1.5, truncated to 1k on a newly opened screen.
		assertEquals("1k", text(settings(), R.id.activity_settings_cache_size));
	}

	/** Checks for an update and downloads the package the server names; returns the file. */
	private static File downloadUpdate(Activity settings, Signature signature) {
		String[] offered = new String[1];
		// Asks the server directly for the package path, to learn where the app will save the
		// download.
		CheckUpdateRequest ask = new CheckUpdateRequest((code, result, update) -> offered[0] = ((UpdateModel) update).path, 0);
		ask.execute();
		AppStart.runUntil(() -> offered[0] != null, 5000);
		// The app's download location: a folder named after the package on external storage, with
		// the file name taken from the offered URL.
		File apk = new File(new File(Environment.getExternalStorageDirectory(), PACKAGE), Tools.getFileNameFromUrl(offered[0]));
		ShadowPackageManager packages = shadowOf(settings.getPackageManager());
		packages.getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[] { new Signature("0a0b") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = PACKAGE;
		archive.signatures = new Signature[] { signature };
		// The installed package and the archive at the download path get their signatures here;
		// the app compares the two after downloading.
		packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);

		settings.findViewById(R.id.activity_settings_check_update).performClick();
		AppStart.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		assertEquals("新版本：骑行记录更稳定", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The positive button starts the download.
		clickPositive();
		return apk;
	}

	@Test
	public void updateDownloadsThePackageAndOpensTheInstaller() throws IOException {
		Activity settings = settings();
		File apk = downloadUpdate(settings, new Signature("0a0b"));
		// Equal signatures: the app opens the installer on the downloaded file.
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The file holds exactly the bytes the server serves for APP_VERSION.
		assertEquals("talletia package, version " + TalletiaServer.APP_VERSION,
				new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	@Test
	public void updateWithOtherSignatureFailsAndDeletesThePackage() {
		Activity settings = settings();
		File apk = downloadUpdate(settings, new Signature("0c0d"));
		// Different signatures: a failure toast, the file deleted, and no installer started.
		assertEquals("更新失败", ShadowToast.getTextOfLatestToast());
		assertFalse(apk.exists());
		assertEquals(null, shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void latestVersionShowsError() {
		Activity settings = settings();
		// Equal to the server's version, so the check finds nothing newer.
		shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).versionCode = TalletiaServer.APP_VERSION;
		settings.findViewById(R.id.activity_settings_check_update).performClick();
		AppStart.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
		// The check opened a dialog, and it is no longer showing once the toast appears.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void watchEntryOpensConnectingOrBoundWatchSettings() {
		Activity settings = settings();
		settings.findViewById(R.id.activity_settings_talletia_watch).performClick();
		// No bound device yet, so the watch entry opens the connecting screen.
		assertEquals(WatchConnectingActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// Once a device address is stored as bound, the same entry opens the watch settings.
		SharedPreferencesTools.saveBoundDevice(settings, "C0:FF:EE:00:00:01");
		settings.findViewById(R.id.activity_settings_talletia_watch).performClick();
		assertEquals(WatchSettingActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheAppAndGoesBack() {
		Activity settings = settings();
		settings.findViewById(R.id.activity_settings_about).performClick();
		Activity about = AppStart.follow(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).get();
		assertEquals("关于", text(about, R.id.content_title));
		// The site line sits in a TextView somewhere in the page, so the whole view tree's text is
		// searched.
		assertTrue(texts(about.getWindow().getDecorView()).contains("官方网站：http://www.talletia.example"));
		about.findViewById(R.id.content_title_back_btn).performClick();
		assertTrue(about.isFinishing());
	}
}
