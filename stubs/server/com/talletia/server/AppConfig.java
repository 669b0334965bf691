/*
 * Part of the stand-in for the app's servers (see TalletiaServer): app and watch firmware
 * updates, launch covers, the title library, hot cities and the cities file, and the topics of
 * the hot list. Every file named here is generated at start and served by the server.
 */
package com.talletia.server;

import static com.talletia.server.TalletiaServer.*;

import com.talletia.server.TalletiaServer.Call;
import com.talletia.server.TalletiaServer.Fail;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppConfig {
	private static final long DAY = 24 * 3600 * 1000L;
	/** city, cityEn, sort (index letter), grouped by sort. */
	private static final String[][] CITIES = { { "北京", "Beijing", "B" }, { "成都", "Chengdu", "C" },
			{ "重庆", "Chongqing", "C" }, { "广州", "Guangzhou", "G" }, { "杭州", "Hangzhou", "H" },
			{ "上海", "Shanghai", "S" }, { "深圳", "Shenzhen", "S" }, { "厦门", "Xiamen", "X" } };
	private static final String[] HOT_CITIES = { "北京", "上海", "广州", "深圳", "厦门" };
	private static final String[] TOPICS = { "环岛路骑行", "周末去集美", "夜骑白城" };
	/** Launch cover size per density bucket: width, height. */
	private static final Map<String, int[]> COVER_SIZES = Map.of("mdpi", new int[] { 160, 240 }, "hdpi",
			new int[] { 240, 400 }, "xhdpi", new int[] { 360, 640 }, "xxhdpi", new int[] { 540, 960 });

	private final TalletiaServer mServer;
	private final Map<String, JSONObject> mCovers = new HashMap<String, JSONObject>();
	private final JSONArray mTopics = new JSONArray();
	private final JSONObject mTitleLib = new JSONObject();
	private final JSONArray mHotCities = new JSONArray();
	private final String mCitiesUrl, mCitiesMd5, mApkUrl, mFirmwareUrl;

	AppConfig(TalletiaServer server) throws JSONException {
		mServer = server;
		JSONArray cities = new JSONArray();
		for (String[] city : CITIES) {
			cities.put(new JSONObject().put("city", city[0]).put("cityEn", city[1]).put("sort", city[2]));
			for (String hot : HOT_CITIES) {
				if (hot.equals(city[0])) {
					mHotCities.put(new JSONObject().put("city", city[0]).put("cityEn", city[1]));
				}
			}
		}
		byte[] citiesFile = cities.toString().getBytes(StandardCharsets.UTF_8);
		mCitiesUrl = server.storeFile("cities.json", citiesFile);
		mCitiesMd5 = md5(citiesFile);
		JSONObject hot = new JSONObject().put("from", server.startTime - DAY).put("to", server.startTime + 30 * DAY)
				.put("rate", 0.3).put("titles", new JSONArray().put("节日骑行").put("假日出游").put("骑向远方"));
		JSONArray usual = new JSONArray().put("晨骑").put("午后骑行").put("夜骑").put("通勤路上");
		putFile(mTitleLib, "hot", "hot_titles.json", hot.toString().getBytes(StandardCharsets.UTF_8));
		putFile(mTitleLib, "usual", "usual_titles.json", usual.toString().getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < TOPICS.length; i++) {
			// Each topic page is a bare HTML heading with the title, not an article.
			String page = "<html><body><h1>" + TOPICS[i] + "</h1></body></html>";
			mTopics.put(new JSONObject().put("title", TOPICS[i])
					.put("cover", server.storeFile("topic" + i + ".png", png(320, 160, 0x3366CC + 0x205020 * i)))
					.put("url", server.storeFile("topic" + i + ".html", page.getBytes(StandardCharsets.UTF_8))));
		}
		// The served package is one line of ASCII text, not an Android package, so an update
		// downloaded through /checkUpdate cannot be installed.
		mApkUrl = server.storeFile("talletia-" + TalletiaServer.APP_VERSION + ".apk",
				("talletia package, version " + TalletiaServer.APP_VERSION).getBytes(StandardCharsets.UTF_8));
		mFirmwareUrl = server.storeFile("watch-" + TalletiaServer.WATCH_VERSION + ".hex", firmware());
		server.route("/checkUpdate", call -> update(call, TalletiaServer.APP_VERSION, mApkUrl, "新版本：骑行记录更稳定"));
		server.route("/checkWatchUpdate", call -> update(call, TalletiaServer.WATCH_VERSION, mFirmwareUrl, "手表固件更新"));
		server.route("/getLaunchCover", this::launchCover);
		server.route("/titleLib", call -> new JSONObject(mTitleLib.toString()));
		server.route("/hotCity", this::hotCity);
	}

	private void putFile(JSONObject lib, String key, String name, byte[] data) throws JSONException {
		lib.put(key + "Url", mServer.storeFile(name, data)).put(key + "Md5", md5(data));
	}

	/** A small Intel HEX image: four 16-byte data records and the end record. */
	private static byte[] firmware() {
		StringBuilder hex = new StringBuilder();
		// This is well-formed Intel HEX around a byte pattern rather than a watch program. Each
		// checksum is minus the record's byte sum, low byte only. For example, at address 0 the
		// data bytes 0, 7, ... 105 sum to 840; adding the count 16 gives 856, and -856 & 0xFF is
		// 0xA8.
		for (int address = 0; address < 64; address += 16) {
			int sum = 16 + (address >> 8) + (address & 0xFF);
			hex.append(String.format(":10%04X00", address));
			for (int i = 0; i < 16; i++) {
				int value = (address + i) * 7 & 0xFF;
				sum += value;
				hex.append(String.format("%02X", value));
			}
			hex.append(String.format("%02X\r\n", -sum & 0xFF));
		}
		return hex.append(":00000001FF\r\n").toString().getBytes(StandardCharsets.US_ASCII);
	}

	JSONArray topics() throws JSONException {
		return new JSONArray(mTopics.toString());
	}

	/** A city name reduced for comparison: without the trailing 市, English names as Chinese. */
	String cityKey(String city) {
		String key = city.trim();
		key = key.endsWith("市") ? key.substring(0, key.length() - 1) : key;
		for (String[] known : CITIES) {
			if (known[1].equalsIgnoreCase(key)) {
				return known[0];
			}
		}
		return key;
	}

	private Object update(Call call, int latest, String url, String message) throws JSONException {
		if (call.number("version_code", 0) >= latest) {
			throw new Fail(VERSION_LATEST, "已是最新版本");
		}
		return new JSONObject().put("message", message).put("path", url);
	}

	private Object launchCover(Call call) throws JSONException {
		String size = call.text("size", "");
		int[] dimensions = COVER_SIZES.get(size);
		if (dimensions == null) {
			throw new Fail(BAD_PARAM, "参数错误");
		}
		if (!mCovers.containsKey(size)) {
			byte[] image = png(dimensions[0], dimensions[1], 0x2E8B57);
			mCovers.put(size, new JSONObject().put("url", mServer.storeFile("cover_" + size + ".png", image))
					.put("md5", md5(image)).put("effective", mServer.startTime - DAY).put("fail", mServer.startTime + 30 * DAY));
		}
		return new JSONObject(mCovers.get(size).toString());
	}

	private Object hotCity(Call call) throws JSONException {
		JSONObject reply = new JSONObject().put("cities", mHotCities.toString());
		return mCitiesMd5.equals(call.text("md5")) ? reply : reply.put("url", mCitiesUrl);
	}
}
