/*
 * Drives the account screens end to end in Robolectric against the server replacement that
 * AppStart holds. It checks both the toast each validation step shows and what the app stores in
 * SharedPreferences. Each test starts from a fresh main screen through openGuide or login, reaches
 * the screen under test by clicking a row and following the intent that click started, and idles
 * the main looper after each click so server replies are handled before the next assertion. Users
 * on the server are kept apart by fresh phone numbers, and the main activity is kept in mMain so
 * its header can be checked after other screens finish.
 */
package com.talletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.talletia.Talletia.ChangePasswordActivity;
import com.talletia.Talletia.LauncherActivity;
import com.talletia.Talletia.LoginGuideActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.Talletia.SettingsActivity;
import com.talletia.Talletia.UserProfileActivity;
import com.talletia.Talletia.UserSettingActivity;
import com.talletia.Talletia.wxapi.WXEntryActivity;
import com.talletia.fragment.RegisterFragment;
import com.talletia.tools.HttpTools;
import com.talletia.tools.SharedPreferencesTools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The account jobs: register, log in, reset and change the password, profile, avatar, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Set by openGuide on each start; assertHeader and logOut read the user name shown in this
	 * activity's header.
	 */
	private MainActivity mMain;

	@Test
	public void registerFromTheUserHeader() {
		LoginGuideActivity guide = openGuide();
		assertEquals("注册", ((TextView) guide.findViewById(R.id.fragment_login_guide_register)).getText().toString());
		// The checks run in a fixed order: an empty phone is refused first, then a badly formed
		// one, and only a valid phone gets a code sent and the register panel shown.
		click(guide, R.id.fragment_login_guide_register);
		assertToast(R.string.phone_number_empty);
		type(guide, R.id.fragment_login_guide_phone, "1390000");
		click(guide, R.id.fragment_login_guide_register);
		assertToast(R.string.phone_number_invalid_format);
		String phone = newPhone();
		type(guide, R.id.fragment_login_guide_phone, phone);
		click(guide, R.id.fragment_login_guide_register);
		assertToast(R.string.verify_code_sent);
		assertTrue(guide.findViewById(R.id.fragment_register_root).isShown());
		type(guide, R.id.fragment_register_nickname, "小骑");
		type(guide, R.id.fragment_register_password, "secret");
		click(guide, R.id.fragment_register_done_btn);
		assertToast(R.string.verify_code_empty);
		// A leading x makes a code the server never sent, which must be refused before the right
		// one is accepted.
		type(guide, R.id.fragment_register_verify_code, "x" + AppStart.server.verifyCode(phone));
		click(guide, R.id.fragment_register_done_btn);
		assertToast(R.string.error_phone_code_wrong);
		type(guide, R.id.fragment_register_verify_code, AppStart.server.verifyCode(phone));
		click(guide, R.id.fragment_register_done_btn);
		assertLoggedIn(guide, "小骑");
		// A phone registration leaves the login type empty, while a password login stores Local.
		assertEquals("", SharedPreferencesTools.getLoginType(guide));
	}

	@Test
	public void registerFragmentSendsItsOwnCode() {
		LoginGuideActivity guide = openGuide();
		String phone = newPhone();
		// Opening the register panel directly, with only a phone argument, means no code has been
		// sent yet, so the panel's own send button must request one.
		RegisterFragment register = new RegisterFragment();
		Bundle arguments = new Bundle();
		arguments.putString("phone", phone);
		register.setArguments(arguments);
		guide.getFragmentManager().beginTransaction().replace(R.id.activity_login_root, register).commit();
		// Advances the main looper clock by a minute, running the transaction and anything the
		// panel posts with a delay.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		click(guide, R.id.fragment_register_send_verify_code_btn);
		type(guide, R.id.fragment_register_nickname, "单骑");
		type(guide, R.id.fragment_register_password, "secret");
		type(guide, R.id.fragment_register_verify_code, AppStart.server.verifyCode(phone));
		click(guide, R.id.fragment_register_done_btn);
		assertLoggedIn(guide, "单骑");
	}

	@Test
	public void phoneLoginRefusesAWrongPassword() {
		// The user is created on the server directly, so this device starts with nobody logged in.
		String phone = registered("secret");
		LoginGuideActivity guide = openGuide();
		click(guide, R.id.fragment_login_guide_login);
		click(guide, R.id.fragment_login);
		assertToast(R.string.phone_empty);
		type(guide, R.id.fragment_login_phone, phone);
		click(guide, R.id.fragment_login);
		assertToast(R.string.password_empty);
		type(guide, R.id.fragment_login_password, "wrong");
		click(guide, R.id.fragment_login);
		assertToast(R.string.error_wrong_password);
		type(guide, R.id.fragment_login_password, "secret");
		click(guide, R.id.fragment_login);
		assertToast(R.string.login_success);
		// The header shows the name given at registration, not the phone used to log in.
		assertLoggedIn(guide, "骑手" + phone);
		assertEquals("Local", SharedPreferencesTools.getLoginType(guide));
	}

	@Test
	public void wechatLogin() {
		LoginGuideActivity guide = openGuide();
		click(guide, R.id.fragment_login_guide_wechat);
		// The next started intent is handed to WXEntryActivity as the callback for the login
		// request.
		Intent callback = shadowOf(guide).getNextStartedActivity();
		Robolectric.buildActivity(WXEntryActivity.class, callback).setup();
		idle();
		// A null name makes assertLoggedIn compare the header with the full name stored at login.
		assertLoggedIn(guide, null);
		assertEquals("Wechat", SharedPreferencesTools.getLoginType(guide));
	}

	@Test
	public void weiboLogin() {
		LoginGuideActivity guide = openGuide();
		click(guide, R.id.fragment_login_guide_weibo);
		// No callback step is needed here; the click alone completes the login.
		assertLoggedIn(guide, null);
		assertEquals("Weibo", SharedPreferencesTools.getLoginType(guide));
	}

	@Test
	public void qqLogin() {
		LoginGuideActivity guide = openGuide();
		click(guide, R.id.fragment_login_guide_qq);
		assertLoggedIn(guide, null);
		assertEquals("Tencent", SharedPreferencesTools.getLoginType(guide));
	}

	@Test
	public void qqHealthLaunchLogsInWithQQ() {
		// A launch carrying these extras logs in with QQ and goes straight to the main screen.
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("from", "qqhealth").putExtra("openid", "other");
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		idle();
		assertTrue(launcher.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Tencent", SharedPreferencesTools.getLoginType(launcher));
		// Repeating the same launch while already logged in with QQ shows the dialog whose message
		// is switch_qq_dialog_info.
		launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		assertEquals(launcher.getString(R.string.switch_qq_dialog_info),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void resetForgottenPassword() {
		String phone = registered("old");
		LoginGuideActivity guide = openGuide();
		click(guide, R.id.fragment_login_guide_login);
		click(guide, R.id.fragment_login_forget_password);
		// Three digits fail the format check before any code is requested.
		type(guide, R.id.fragment_reset_password_phone, "139");
		click(guide, R.id.fragment_reset_password_send_verify_code);
		assertToast(R.string.phone_number_invalid_format);
		type(guide, R.id.fragment_reset_password_phone, phone);
		click(guide, R.id.fragment_reset_password_send_verify_code);
		assertToast(R.string.verify_code_sent);
		// With only the new password typed, the code is still empty and is refused before the
		// server is asked.
		type(guide, R.id.fragment_reset_password, "new");
		click(guide, R.id.fragment_reset_password_done_btn);
		assertToast(R.string.verify_code_empty);
		type(guide, R.id.fragment_reset_password_verify_code, AppStart.server.verifyCode(phone));
		click(guide, R.id.fragment_reset_password_done_btn);
		assertToast(R.string.reset_password_successed);
		// After a successful reset the login panel's fields are on screen, so logging in with the
		// new password follows at once.
		type(guide, R.id.fragment_login_phone, phone);
		type(guide, R.id.fragment_login_password, "new");
		click(guide, R.id.fragment_login);
		assertToast(R.string.login_success);
	}

	@Test
	public void readPrivacyPolicy() {
		LoginGuideActivity guide = openGuide();
		type(guide, R.id.fragment_login_guide_phone, newPhone());
		click(guide, R.id.fragment_login_guide_register);
		// The privacy link is the first clickable span in this text; clicking it opens the page as
		// the fragment tagged privacy.
		TextView text = (TextView) guide.findViewById(R.id.fragment_register_privacy_policy);
		((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
		idle();
		assertTrue(guide.getFragmentManager().findFragmentByTag("privacy").isVisible());
		assertTrue(guide.findViewById(R.id.fragment_privacy_policy_webview).isShown());
		// One back closes the page and leaves the register panel as it was.
		guide.onBackPressed();
		assertTrue(guide.getFragmentManager().findFragmentByTag("privacy") == null && text.isShown());
	}

	@Test
	public void changePassword() {
		String phone = registered("old");
		ChangePasswordActivity change = follow(ChangePasswordActivity.class,
				openUserSetting(phone, "old"), R.id.activity_user_setting_change_password_layout);
		// Validation runs in this order: old password empty, new password empty, repeat not
		// matching, then the server's check of the old password.
		click(change, R.id.activity_change_password_save_btn);
		assertToast(R.string.password_empty);
		type(change, R.id.activity_change_password_old_password, "bad");
		click(change, R.id.activity_change_password_save_btn);
		assertToast(R.string.new_password_empty);
		type(change, R.id.activity_change_password_new_password, "new");
		type(change, R.id.activity_change_password_repeat_new_password, "neu");
		click(change, R.id.activity_change_password_save_btn);
		assertToast(R.string.password_not_match);
		type(change, R.id.activity_change_password_repeat_new_password, "new");
		click(change, R.id.activity_change_password_save_btn);
		assertToast(R.string.error_wrong_old_password);
		type(change, R.id.activity_change_password_old_password, "old");
		click(change, R.id.activity_change_password_save_btn);
		assertToast(R.string.change_password_success);
		assertTrue(change.isFinishing());
		// Confirms on the server itself that the new password now logs in and returns a token.
		assertTrue(post("/login", "phone", phone, "password", "new").contains("token"));
	}

	@Test
	public void editProfile() {
		UserSettingActivity setting = openUserSetting(registered("secret"), "secret");
		// A single space counts as an empty nickname.
		type(setting, R.id.activity_user_setting_username, " ");
		click(setting, R.id.activity_user_setting_save_btn);
		assertToast(R.string.nick_empty);
		type(setting, R.id.activity_user_setting_username, "新名字");
		click(setting, R.id.activity_user_setting_gender_radio_female);
		click(setting, R.id.activity_user_setting_save_btn);
		assertToast(R.string.update_profile_success);
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		// Picking female stores gender 2, while the user was registered with gender 1.
		assertEquals(2, SharedPreferencesTools.getUserGender(setting));
		assertHeader("新名字");
	}

	@Test
	public void changeAvatar() throws Exception {
		UserSettingActivity setting = openUserSetting(registered("secret"), "secret");
		click(setting, R.id.activity_user_setting_photo_layout);
		// Item 1 of the photo dialog is the choice that starts a GET_CONTENT pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File photo = new File(setting.getCacheDir(), "photo.jpg");
		// Writes a 300 × 300 JPEG into the cache directory and returns its file URI as the pick
		// result.
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(photo));
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The pick result must lead to a crop request for that same URI, with crop set to true.
		Intent crop = shadowOf(setting).getNextStartedActivity();
		assertEquals(Uri.fromFile(photo), crop.getData());
		assertEquals("true", crop.getStringExtra("crop"));
		// The crop result carries a 150 × 150 bitmap in the data extra, which the screen then
		// uploads.
		shadowOf(setting).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createScaledBitmap(bitmap, 150, 150, false)));
		idle();
		assertToast(R.string.upload_avatar_success);
		String url = SharedPreferencesTools.getUserAvatar(setting);
		// The avatar is stored under filesDir, named by the last path segment of its URL, and the
		// URL itself must serve a non-empty body.
		assertTrue(new File(setting.getFilesDir(), url.substring(url.lastIndexOf('/') + 1)).exists());
		assertTrue(HttpTools.httpGetRequest(url, null).length() > 0);
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
	}

	@Test
	public void logOut() {
		login(registered("secret"), "secret");
		SettingsActivity settings = follow(SettingsActivity.class, mMain, R.id.activity_main_settings);
		click(settings, R.id.activity_settings_logout);
		assertTrue(settings.isFinishing());
		// Logging out resets the stored uid to -1.
		assertEquals(-1, SharedPreferencesTools.getMyUid(settings));
		Intent started = new Intent(mMain, SettingsActivity.class);
		// Hands the settings screen's result back to the main screen as though the main screen had
		// started SettingsActivity, and that result is what refreshes the header.
		shadowOf(mMain).receiveResult(started, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		assertHeader(mMain.getString(R.string.not_login));
	}

	// --- helpers ---

	/** The app's start, then the user header as nobody logged in. */
	private LoginGuideActivity openGuide() {
		// Each call builds a new main screen and replaces mMain.
		mMain = AppStart.launchToMain().get();
		assertHeader(mMain.getString(R.string.not_login));
		return follow(LoginGuideActivity.class, mMain, R.id.activity_main_user_profile_layout);
	}

	private void login(String phone, String password) {
		LoginGuideActivity guide = openGuide();
		click(guide, R.id.fragment_login_guide_login);
		type(guide, R.id.fragment_login_phone, phone);
		type(guide, R.id.fragment_login_password, password);
		click(guide, R.id.fragment_login);
		// A successful login closes the guide, so this fails at once if the credentials were
		// refused.
		assertTrue(guide.isFinishing());
	}

	/** Logs in, then the user header (own profile) and its ⚙. */
	private UserSettingActivity openUserSetting(String phone, String password) {
		login(phone, password);
		UserProfileActivity profile = follow(UserProfileActivity.class, mMain, R.id.activity_main_user_profile_layout);
		return follow(UserSettingActivity.class, profile, R.id.activity_user_profile_setting);
	}

	private void assertLoggedIn(Activity guide, String name) {
		assertTrue(guide.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
		assertTrue(SharedPreferencesTools.getMyUid(guide) > 0);
		assertTrue(SharedPreferencesTools.getToken(guide).length() > 0);
		// When name is null, the expected header is the full name the login stored.
		assertHeader(name == null ? SharedPreferencesTools.getFullname(guide) : name);
	}

	private void assertHeader(String name) {
		// Idles first so that the main screen handles the finished screen's result before its
		// header is read.
		idle();
		assertEquals(name, ((TextView) mMain.findViewById(R.id.activity_main_user_fullname)).getText().toString());
	}

	/** A phone no test has used: the server's users outlive a test, this class's statics don't. */
	private static String newPhone() {
		// Adds the microsecond clock modulo 10^8 to the prefix, giving 11 digits from 13900000000
		// to 13999999999; for example, nanoTime 123456789012345 gives 56789012 and the phone
		// 13956789012.
		return String.valueOf(13900000000L + System.nanoTime() / 1000 % 100000000L);
	}

	/** A phone registered on the server, as by another device; the name is 骑手 and the phone. */
	private static String registered(String password) {
		String phone = newPhone();
		// A code must be requested before the server accepts a registration that uses it.
		post("/getVerifyCode", "phone", phone);
		post("/register", "phone", phone, "password", password, "verify_code", AppStart.server.verifyCode(phone),
				"user_name", "骑手" + phone, "gender", "1");
		return phone;
	}

	private static String post(String path, String... keysAndValues) {
		try {
			JSONObject json = new JSONObject();
			// Arguments alternate key and value; an odd count throws on the missing value, and
			// that becomes an assertion failure.
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put(keysAndValues[i], keysAndValues[i + 1]);
			}
			return HttpTools.httpPostRequest(AppStart.server.baseUrl() + path, json.toString());
		} catch (Exception e) {
			// Any network or JSON failure becomes an AssertionError, so the test fails at the
			// request and not at a later check.
			throw new AssertionError(e);
		}
	}

	private static <T extends Activity> T follow(Class<T> type, Activity from, int clicked) {
		click(from, clicked);
		// AppStart.follow fails unless the click started exactly this activity class.
		return AppStart.follow(type, shadowOf(from).getNextStartedActivity()).get();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after every click runs the server reply that the immediate AsyncTask posted, so
		// the next assertion sees its effect.
		idle();
	}

	/**
	 * Does not idle, because nothing reads the text until the next click runs.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void idle() {
		// Runs only the tasks that are already due and does not advance the clock, so delayed
		// posts need ShadowLooper.idleMainLooper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertToast(int text) {
		// Compares with the latest toast only, so each check must come right after the click that
		// raised the toast.
		assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
	}
}
