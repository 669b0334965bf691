package com.talletia.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.talletia.model.LaunchCoverModel;
import com.talletia.model.LoginModel;
import com.talletia.model.UserInfoModel;

/**
 * save data to local file (SharedPreferences).
 */
public class SharedPreferencesTools {

	/**
	 * Two preference files: "userinfo" holds account data and is wiped whole by clearUserInfo,
	 * while "setting" holds device and cache data that survives it. Renaming either name leaves
	 * values already stored unreachable.
	 */
	private static final String PREFERENCES_NAME_USERINFO = "userinfo";
	private static final String PREFERENCES_NAME_SETTING = "setting";

	/**
	 * These strings are the on-disk key names, so changing one makes existing installs read the
	 * default for that key.
	 */
	private static final String KEY_LOGIN_TYPE = "type";
	private static final String KEY_LOGIN_TYPE_ID = "type_id";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_UID = "uid";
	private static final String KEY_AVATAR_URL = "avatar_url";
	private static final String KEY_FULLNAME = "fullname";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_CITY = "city";
	private static final String KEY_BLE_BOUND_DEVICE_ADDRESS = "ble_bound_device_address";
	private static final String KEY_BLE_MESSAGE_TEL = "ble_message_tel";
	private static final String KEY_BLE_MESSAGE_QQ = "ble_message_qq";
	private static final String KEY_BLE_MESSAGE_WECHAT = "ble_message_wechat";
	private static final String KEY_BLE_MESSAGE_OTHER = "ble_message_other";
	private static final String KEY_WATCH_GUIDE = "watch_guide";
	private static final String KEY_LAUNCH_COVER = "launch_cover";
	private static final String KEY_LAUNCH_COVER_EFFECTIVE = "launch_cover_effective";
	private static final String KEY_LAUNCH_COVER_EXPIRED = "launch_cover_expired";
	private static final String KEY_CITIES_FILE = "cities_file";
	private static final String KEY_HOT_CITIES = "hot_cities";
	private static final String KEY_HOT_TITLES = "hot_titles";
	private static final String KEY_RECORD_TITLES = "record_titles";

	/**
	 * save user's base information to local file.
	 * 
	 * @param context
	 *            of activity
	 * @param userinfo
	 *            to save to local file
	 */
	public static void saveUserInfo(Context context, UserInfoModel userinfo) {
		// A null context makes this a silent no-op, but userinfo itself must be non-null. Only
		// uid, avatar, name and gender are written; token and login type keep their stored values.
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(
					PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(KEY_UID, userinfo.uid);
			editor.putString(KEY_AVATAR_URL, userinfo.avatar_url);
			editor.putString(KEY_FULLNAME, userinfo.name);
			editor.putInt(KEY_GENDER, userinfo.gender);
			// commit() writes to disk before returning, so the file I/O runs on the caller's
			// thread.
			editor.commit();
		}
	}

	/**
	 * save accountInfo to local file.
	 * 
	 * @param context
	 *            of activity
	 * @param accountInfo
	 *            to save to local file
	 */
	public static void saveLoginInfo(Context context, LoginModel accountInfo) {
		// accountInfo and accountInfo.userinfo must both be non-null. All login keys go into one
		// commit, so they change together.
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(
					PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(KEY_UID, accountInfo.userinfo.uid);
			editor.putString(KEY_AVATAR_URL, accountInfo.userinfo.avatar_url);
			editor.putString(KEY_FULLNAME, accountInfo.userinfo.name);
			editor.putInt(KEY_GENDER, accountInfo.userinfo.gender);
			editor.putString(KEY_TOKEN, accountInfo.token);
			editor.putString(KEY_LOGIN_TYPE, accountInfo.type);
			editor.putString(KEY_LOGIN_TYPE_ID, accountInfo.typeId);
			editor.commit();
		}
	}

	/**
	 * save current city name to local file.
	 * 
	 * @param context
	 *            of activity
	 * @param city
	 *            name of city to save to local file
	 */
	public static void setCurrentCity(Context context, String city) {
		// There is no null check on context here, so a null context throws. The city lives in the
		// userinfo file, so clearUserInfo erases it too.
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_CITY, city);
		editor.commit();
	}

	/**
	 * load local cached user information to a new object.
	 * 
	 * @param context
	 *            of activity
	 * @return user information model
	 */
	public static UserInfoModel loadUserInfo(Context context) {
		// Returns null only for a null context. Otherwise a model is always returned, filled with
		// defaults when nothing is stored.
		if (context == null)
			return null;

		UserInfoModel userinfo = new UserInfoModel();
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		// -1 marks "no stored uid", the same default getMyUid uses.
		userinfo.uid = pref.getInt(KEY_UID, -1);
		userinfo.avatar_url = pref.getString(KEY_AVATAR_URL, "");
		userinfo.name = pref.getString(KEY_FULLNAME, "");
		// Default 1 matches getUserGender, and Tools.getDefaultUserAvatar maps 1 to the male
		// picture.
		userinfo.gender = pref.getInt(KEY_GENDER, 1);
		return userinfo;
	}

	/**
	 * clear local cached user information.
	 * 
	 * @param context
	 *            of activity
	 */
	public static void clearUserInfo(Context context) {
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(
					PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			// clear() removes every key in userinfo, including token, login type and city; the
			// setting file is untouched.
			editor.clear();
			editor.commit();
		}
	}

	/**
	 * get local cached avatar url for current login user.
	 * 
	 * @param context
	 *            of activity
	 * @return url of avatar image
	 */
	public static String getUserAvatar(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		return pref.getString(KEY_AVATAR_URL, "");
	}

	/**
	 * get local cached gender for current login user.
	 * 
	 * @param context
	 *            of activity
	 * @return gender for current login user
	 */
	public static int getUserGender(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		return pref.getInt(KEY_GENDER, 1);
	}

	/**
	 * set local cached avatar url for current login user.
	 * 
	 * @param context
	 *            of activity
	 * @param avatar
	 *            url to save
	 */
	public static void setUserAvatar(Context context, String avatar) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		pref.edit().putString(KEY_AVATAR_URL, avatar).commit();
	}

	/**
	 * get local cached uid for current login user.
	 * 
	 * @param context
	 *            of activity
	 * @return uid of current login user
	 */
	public static int getMyUid(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		return pref.getInt(KEY_UID, -1);
	}

	/**
	 * get local cached login token for current login user.
	 * 
	 * @param context
	 *            of activity
	 * @return login token
	 */
	public static String getToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		// Gives an empty string, not null, when no token is stored.
		return pref.getString(KEY_TOKEN, "");
	}

	/**
	 * get local cached name for current login user.
	 * 
	 * @param context
	 *            of activity
	 * @return name of current login user
	 */
	public static String getFullname(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		return pref.getString(KEY_FULLNAME, "");
	}

	/**
	 * get local cached third platform login type.
	 * 
	 * @param context
	 *            of activity
	 * @return platform login type
	 */
	public static String getLoginType(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		return pref.getString(KEY_LOGIN_TYPE, "");
	}

	/**
	 * get local cached third platform login user id.
	 * 
	 * @param context
	 *            of activity
	 * @return login user id for third platform
	 */
	public static String getLoginTypeId(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		return pref.getString(KEY_LOGIN_TYPE_ID, "");
	}

	/**
	 * get local cached current city.
	 * 
	 * @param context
	 *            of activity
	 * @return current city
	 */
	public static String getCurrentCity(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		return pref.getString(KEY_CITY, "");
	}

	/**
	 * get BLE bound device address.
	 * 
	 * @param context
	 *            of activity
	 * @return bound device address
	 */
	public static String getBoundDevice(Context context) {
		// Gives null, not an empty string, when no device address is stored, so callers must check
		// for null.
		return context.getSharedPreferences(PREFERENCES_NAME_SETTING,
				Context.MODE_PRIVATE).getString(KEY_BLE_BOUND_DEVICE_ADDRESS,
				null);
	}

	/**
	 * save bound device address to local file.
	 * 
	 * @param context
	 *            of activity
	 * @param address
	 *            of bound device
	 */
	public static void saveBoundDevice(Context context, String address) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_BLE_BOUND_DEVICE_ADDRESS, address);
		editor.commit();
	}

	/**
	 * set BLE message notification enable from tel for bound device.
	 * 
	 * @param context
	 *            of activity
	 * @param enable
	 *            whether enable message notification for bound device
	 */
	public static void setTelMessageEnable(Context context, boolean enable) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_BLE_MESSAGE_TEL, enable);
		editor.commit();
	}

	/**
	 * set BLE message notification enable from qq for bound device.
	 * 
	 * @param context
	 *            of activity
	 * @param enable
	 *            whether enable message notification for bound device
	 */
	public static void setQQMessageEnable(Context context, boolean enable) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_BLE_MESSAGE_QQ, enable);
		editor.commit();
	}

	/**
	 * set BLE message notification enable from wechat for bound device.
	 * 
	 * @param context
	 *            of activity
	 * @param enable
	 *            whether enable message notification for bound device
	 */
	public static void setWechatMessageEnable(Context context, boolean enable) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_BLE_MESSAGE_WECHAT, enable);
		editor.commit();
	}

	/**
	 * set BLE message notification enable from other for bound device.
	 * 
	 * @param context
	 *            of activity
	 * @param enable
	 *            whether enable message notification for bound device
	 */
	public static void setOtherMessageEnable(Context context, boolean enable) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_BLE_MESSAGE_OTHER, enable);
		editor.commit();
	}

	/**
	 * get BLE message notification enable from tel for bound device.
	 * 
	 * @param context
	 *            of activity
	 * @return whether enable message notification for bound device
	 */
	public static boolean getTelMessageEnable(Context context) {
		// Tel, QQ and WeChat notifications default to enabled; "other" defaults to disabled.
		return context.getSharedPreferences(PREFERENCES_NAME_SETTING,
				Context.MODE_PRIVATE).getBoolean(KEY_BLE_MESSAGE_TEL, true);
	}

	/**
	 * get BLE message notification enable from qq for bound device.
	 * 
	 * @param context
	 *            of activity
	 * @return whether enable message notification for bound device
	 */
	public static boolean getQQMessageEnable(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME_SETTING,
				Context.MODE_PRIVATE).getBoolean(KEY_BLE_MESSAGE_QQ, true);
	}

	/**
	 * get BLE message notification enable from wechat for bound device.
	 * 
	 * @param context
	 *            of activity
	 * @return whether enable message notification for bound device
	 */
	public static boolean getWechatMessageEnable(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME_SETTING,
				Context.MODE_PRIVATE).getBoolean(KEY_BLE_MESSAGE_WECHAT, true);
	}

	/**
	 * get BLE message notification enable from other for bound device.
	 * 
	 * @param context
	 *            of activity
	 * @return whether enable message notification for bound device
	 */
	public static boolean getOtherMessageEnable(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME_SETTING,
				Context.MODE_PRIVATE).getBoolean(KEY_BLE_MESSAGE_OTHER, false);
	}

	/**
	 * save launch cover to local file.
	 * 
	 * @param context
	 *            of activity
	 * @param cover
	 *            of launch
	 */
	public static void setLaunchCover(Context context, LaunchCoverModel cover) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		// The url and both times go into one commit, so the stored cover and its time window
		// always change together.
		pref.edit().putString(KEY_LAUNCH_COVER, cover.url)
				.putLong(KEY_LAUNCH_COVER_EFFECTIVE, cover.effect)
				.putLong(KEY_LAUNCH_COVER_EXPIRED, cover.expired).commit();
	}

	/**
	 * get launch cover from local file.
	 * 
	 * @param context
	 *            of activity
	 * @return launch cover model
	 */
	public static LaunchCoverModel getLaunchCover(Context context) {
		// With nothing stored, url is null and both times are 0.
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		LaunchCoverModel cover = new LaunchCoverModel();
		cover.url = pref.getString(KEY_LAUNCH_COVER, null);
		cover.effect = pref.getLong(KEY_LAUNCH_COVER_EFFECTIVE, 0);
		cover.expired = pref.getLong(KEY_LAUNCH_COVER_EXPIRED, 0);
		return cover;
	}
	
	/**
	 * get cached launch cover url from local file.
	 * 
	 * @param context
	 *            of activity
	 * @return launch cover url
	 */
	public static String getLaunchCoverUrl(Context context) {
		// Unlike getLaunchCover, a missing url yields "" here rather than null.
		return context.getSharedPreferences(PREFERENCES_NAME_SETTING,
				Context.MODE_PRIVATE).getString(KEY_LAUNCH_COVER, "");
	}
	
	/**
	 * is watch guide pages shown?
	 * 
	 * @param context
	 *            of activity
	 * @return whether the guide pages were shown
	 */
	public static boolean isWatchGuideShown(Context context) {
		// Stays false until setWatchGuideShown runs; nothing in this class sets it back.
		return context.getSharedPreferences(PREFERENCES_NAME_SETTING,
				Context.MODE_PRIVATE).getBoolean(KEY_WATCH_GUIDE, false);
	}
	
	/**
	 * set user watched the guide pages, in order to show only once.
	 * 
	 * @param context
	 *            of activity
	 */
	public static void setWatchGuideShown(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		pref.edit().putBoolean(KEY_WATCH_GUIDE, true).commit();
	}
	
	/**
	 * set cached city data file url.
	 * 
	 * @param context
	 *            of activity
	 * @param url
	 *            of cached city data file
	 */
	public static void setCitiesFile(Context context, String url) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		pref.edit().putString(KEY_CITIES_FILE, url).commit();
	}
	
	/**
	 * get cached city data file url.
	 * 
	 * @param context
	 *            of activity
	 * @return url of cached city data file
	 */
	public static String getCitiesFile(Context context) {
		// Null when no cities file has been recorded.
		String file = context.getSharedPreferences(PREFERENCES_NAME_SETTING,
				Context.MODE_PRIVATE).getString(KEY_CITIES_FILE, null);
		return file;
	}
	
	/**
	 * set cached Hot City data to local file.
	 * 
	 * @param context
	 *            of activity
	 * @param data
	 *            of Hot City
	 */
	public static void setHotCities(Context context, String data){
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		pref.edit().putString(KEY_HOT_CITIES, data).commit();
	}
	
	/**
	 * get cached Hot City data from local file.
	 * 
	 * @param context
	 *            of activity
	 * @return Hot City data
	 */
	public static String getHotCities(Context context) {
		// Null when missing, whereas getHotTitles defaults to "".
		String data = context.getSharedPreferences(PREFERENCES_NAME_SETTING,
				Context.MODE_PRIVATE).getString(KEY_HOT_CITIES, null);
		return data;
	}
	
	/**
	 * set cached Hot Titles data to local file.
	 * 
	 * @param context
	 *            of activity
	 * @param data
	 *            of Hot Titles
	 */
	public static void setHotTitles(Context context, String data){
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		pref.edit().putString(KEY_HOT_TITLES, data).commit();
	}
	
	/**
	 * get cached Hot Titles data from local file.
	 * 
	 * @param context
	 *            of activity
	 * @return Hot Titles data
	 */
	public static String getHotTitles(Context context) {
		// The "" default matters: TitleLibTools.getHotTitles calls length() on the result to
		// decide on its fallback, so a null default would throw there.
		String data = context.getSharedPreferences(PREFERENCES_NAME_SETTING,
				Context.MODE_PRIVATE).getString(KEY_HOT_TITLES, "");
		return data;
	}
	
	/**
	 * set cached Usual Titles data to local file.
	 * 
	 * @param context
	 *            of activity
	 * @param data
	 *            of Usual Titles
	 */
	public static void setUsualTitles(Context context, String data){
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		pref.edit().putString(KEY_RECORD_TITLES, data).commit();
	}
	
	/**
	 * get cached Usual Titles data from local file.
	 * 
	 * @param context
	 *            of activity
	 * @return Usual Titles data
	 */
	public static String getUsualTitles(Context context) {
		String data = context.getSharedPreferences(PREFERENCES_NAME_SETTING,
				Context.MODE_PRIVATE).getString(KEY_RECORD_TITLES, "");
		return data;
	}

	
}
