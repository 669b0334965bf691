/*
 * Part of the stand-in for the app's servers (see TalletiaServer): users, verify codes, tokens,
 * third-party (oauth) sign-in, passwords and profiles.
 */
package com.talletia.server;

import static com.talletia.server.TalletiaServer.*;

import com.talletia.server.TalletiaServer.Call;
import com.talletia.server.TalletiaServer.Fail;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class Accounts {
	private static final long CODE_LIFETIME = 10 * 60 * 1000L;

	static final class User {
		int uid;
		String phone, password, name, avatarUrl = "";
		int gender = 1;
	}

	/** A verify code sent to a phone, for one purpose. */
	private static final class VerifyCode {
		String code;
		long expiry;
	}

	private final TalletiaServer mServer;
	private final SecureRandom mRandom = new SecureRandom();
	private final Map<Integer, User> mUsers = new HashMap<Integer, User>();
	private final Map<String, User> mByPhone = new HashMap<String, User>();
	private final Map<String, User> mByOauth = new HashMap<String, User>();
	private final Map<String, Integer> mTokens = new HashMap<String, Integer>();
	private final Map<String, VerifyCode> mCodes = new HashMap<String, VerifyCode>();
	private final Map<String, String> mLastCode = new HashMap<String, String>();

	Accounts(TalletiaServer server) {
		mServer = server;
		server.route("/getVerifyCode", call -> sendCode(call, "register"));
		server.route("/getResetPwdVerifyCode", call -> sendCode(call, "reset"));
		server.route("/register", this::register);
		server.route("/login", this::login);
		server.route("/resetPassword", this::resetPassword);
		server.route("/changePassword", this::changePassword);
		server.route("/oauth", call -> oauth(call, call.text("typeId")));
		server.route("/authorize", call -> oauth(call, call.text("type_id")));
		server.route("/getProfile", this::getProfile);
		server.route("/uploadProfile", this::uploadProfile);
		server.route("/uploadAvatar", this::uploadAvatar);
	}

	User user(int uid) {
		return mUsers.get(uid);
	}

	int uidOfToken(String token) {
		Integer uid = token == null ? null : mTokens.get(token);
		return uid == null ? 0 : uid;
	}

	String lastCode(String phone) {
		return mLastCode.get(phone);
	}

	/** Puts the user's public fields under the keys records, likers, comments and messages use. */
	JSONObject putUser(JSONObject json, int uid) throws JSONException {
		User user = mUsers.get(uid);
		return json.put("uid", uid).put("username", user.name).put("avatar_url", user.avatarUrl)
				.put("gender", user.gender);
	}

	private Object sendCode(Call call, String purpose) throws JSONException {
		String phone = call.text("phone", "").trim();
		if (!phone.matches("1\\d{10}")) {
			throw new Fail(WRONG_PHONE, "手机号码格式错误");
		}
		boolean registered = mByPhone.containsKey(phone);
		if (purpose.equals("register") && registered) {
			throw new Fail(PHONE_EXISTS, "该手机号已注册");
		}
		if (purpose.equals("reset") && !registered) {
			throw new Fail(PHONE_NOT_EXISTS, "该手机号未注册");
		}
		VerifyCode code = new VerifyCode();
		code.code = String.format("%06d", mRandom.nextInt(1000000));
		code.expiry = System.currentTimeMillis() + CODE_LIFETIME;
		mCodes.put(purpose + phone, code);
		// No text message goes out, whatever the reply says: the code is only kept here, and
		// lastCode reads back the newest one for a phone.
		mLastCode.put(phone, code.code);
		return new JSONObject().put("message", "验证码已发送");
	}

	/** Consumes the phone's code for the purpose, or refuses the request. */
	private void checkCode(String purpose, String phone, String given) {
		VerifyCode code = mCodes.get(purpose + phone);
		if (code == null || !code.code.equals(given)) {
			throw new Fail(CODE_WRONG, "验证码错误");
		}
		if (code.expiry < System.currentTimeMillis()) {
			throw new Fail(CODE_EXPIRED, "验证码已过期");
		}
		mCodes.remove(purpose + phone);
	}

	private Object register(Call call) throws JSONException {
		String phone = call.text("phone", "").trim();
		String password = call.text("password", "");
		if (mByPhone.containsKey(phone)) {
			throw new Fail(PHONE_EXISTS, "该手机号已注册");
		}
		if (password.length() == 0) {
			throw new Fail(BAD_PARAM, "参数错误");
		}
		checkCode("register", phone, call.text("verify_code"));
		User user = newUser(call.text("user_name", phone), (int) call.number("gender", 1));
		user.phone = phone;
		user.password = password;
		mByPhone.put(phone, user);
		return loginReply(user).put("ride_mile", mServer.tracks.rideMeters(user.uid) / 1000);
	}

	private Object login(Call call) throws JSONException {
		User user = mByPhone.get(call.text("phone", "").trim());
		if (user == null) {
			throw new Fail(USER_NOT_EXISTS, "用户不存在");
		}
		if (!user.password.equals(call.text("password"))) {
			throw new Fail(WRONG_PASSWORD, "密码错误");
		}
		return loginReply(user);
	}

	private Object resetPassword(Call call) {
		String phone = call.text("phone", "").trim();
		User user = mByPhone.get(phone);
		if (user == null) {
			throw new Fail(PHONE_NOT_EXISTS, "该手机号未注册");
		}
		String password = call.text("password", "");
		if (password.length() == 0) {
			throw new Fail(BAD_PARAM, "参数错误");
		}
		checkCode("reset", phone, call.text("verify_code"));
		user.password = password;
		return null;
	}

	private Object changePassword(Call call) {
		User user = mUsers.get(call.uid());
		String password = call.text("new_password", "");
		if (user.password == null || !user.password.equals(call.text("password"))) {
			throw new Fail(WRONG_OLD_PASSWORD, "原密码错误");
		}
		if (password.length() == 0) {
			throw new Fail(BAD_PARAM, "参数错误");
		}
		user.password = password;
		return null;
	}

	/** Signs in with a third-party account, making a user for a binding not seen before. */
	private Object oauth(Call call, String typeId) throws JSONException {
		String type = call.text("type", "");
		if (!type.matches("Weibo|Tencent|Wechat")) {
			throw new Fail(OAUTH_FAILED, "第三方登录失败");
		}
		if (typeId == null || typeId.length() == 0) {
			throw new Fail(BAD_PARAM, "参数错误");
		}
		User user = mByOauth.get(type + ":" + typeId);
		if (user == null) {
			user = newUser(type + "用户" + (mUsers.size() + 1), 1);
			mByOauth.put(type + ":" + typeId, user);
		}
		return loginReply(user).put("type", type).put("typeId", typeId);
	}

	private Object getProfile(Call call) throws JSONException {
		int other = (int) call.number("other_uid", -1);
		User user = mUsers.get(other > 0 ? other : call.uid());
		if (user == null) {
			throw new Fail(USER_NOT_EXISTS, "用户不存在");
		}
		JSONObject profile = new JSONObject().put("uid", user.uid).put("name", user.name)
				.put("gender", user.gender).put("avatar_url", user.avatarUrl);
		return new JSONObject().put("profile", profile);
	}

	private Object uploadProfile(Call call) {
		User user = mUsers.get(call.uid());
		String name = call.text("name");
		int gender = (int) call.number("gender", user.gender);
		if (name != null && name.trim().length() > 0) {
			user.name = name.trim();
		}
		if (gender == 1 || gender == 2) {
			user.gender = gender;
		}
		return null;
	}

	private Object uploadAvatar(Call call) throws JSONException {
		User user = mUsers.get(call.uid());
		if (call.file == null) {
			throw new Fail(SAVE_PHOTO_FAILED, "保存图片失败");
		}
		user.avatarUrl = mServer.storeFile("avatar_" + user.uid + ".jpg", call.file);
		return new JSONObject().put("pic_url", user.avatarUrl);
	}

	private User newUser(String name, int gender) {
		User user = new User();
		user.uid = mUsers.size() + 1;
		user.name = name;
		user.gender = gender == 2 ? 2 : 1;
		mUsers.put(user.uid, user);
		return user;
	}

	private JSONObject loginReply(User user) throws JSONException {
		// A token stays valid for the life of the process, because nothing in this class expires
		// it or removes it from mTokens.
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, user.uid);
		return new JSONObject().put("token", token).put("uid", user.uid).put("name", user.name)
				.put("avatar_url", user.avatarUrl).put("gender", user.gender);
	}
}
