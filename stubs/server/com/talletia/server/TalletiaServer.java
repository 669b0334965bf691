/*
 * Stand-in for the app's servers: the four JSON API hosts and the PBMSService.asmx hosts of the
 * public-bike system. One small HTTP server on a free loopback port keeps everything in memory
 * and answers from what it was sent. The app sends every request here (system property
 * talletia.server), so requests are routed on the path alone. Replies are {"code":0,...} or
 * {"code":N,"error":"..."}, numbered as in API.md 1.4. Areas: Accounts, Tracks (records and the
 * social parts), Stations (stations, bike, PBMS XML), AppConfig (updates and served files).
 */
package com.talletia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONException;
import org.json.JSONObject;

public class TalletiaServer {
	// result codes, API.md 1.4
	static final int REQUEST_FAILED = 1, BAD_PARAM = 2, NOT_LOGIN = 3, WRONG_PASSWORD = 5,
			USER_NOT_EXISTS = 6, PHONE_EXISTS = 9, PHONE_NOT_EXISTS = 10, WRONG_PHONE = 11,
			CODE_WRONG = 12, CODE_EXPIRED = 13, WRONG_OLD_PASSWORD = 15, RECORD_NOT_EXISTS = 16,
			SAVE_PHOTO_FAILED = 17, VERSION_LATEST = 18, OAUTH_FAILED = 19, AUTHZ_FAILED = 20;
	/** The version codes of the app package and the watch firmware the server offers. */
	public static final int APP_VERSION = 45, WATCH_VERSION = 20;

	interface Handler {
		Object handle(Call call) throws Exception;
	}

	/** A refused request: answered as {"code":code,"error":error}. */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String error) {
			super(error);
			this.code = code;
		}
	}

	private final HttpServer mHttp;
	private final ExecutorService mExecutor;
	private final Map<String, Handler> mRoutes = new HashMap<String, Handler>();
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private int mFileSeq;
	final long startTime = System.currentTimeMillis();
	final Accounts accounts;
	final Tracks tracks;
	final Stations stations;
	final AppConfig config;

	private TalletiaServer() throws IOException, JSONException {
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "talletia-server");
			thread.setDaemon(true);
			return thread;
		});
		mHttp.setExecutor(mExecutor);
		mHttp.createContext("/", this::serve);
		accounts = new Accounts(this);
		tracks = new Tracks(this);
		stations = new Stations(this);
		config = new AppConfig(this);
	}

	/** Starts a server on a free port of 127.0.0.1. */
	public static TalletiaServer start() {
		try {
			TalletiaServer server = new TalletiaServer();
			server.mHttp.start();
			return server;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** "http://127.0.0.1:PORT", the value for the talletia.server system property. */
	public String baseUrl() {
		return "http://127.0.0.1:" + mHttp.getAddress().getPort();
	}

	public void stop() {
		mHttp.stop(0);
		mExecutor.shutdownNow();
	}

	/** The last verify code issued for the phone (register or reset), or null. No SMS goes out. */
	public synchronized String verifyCode(String phone) {
		return accounts.lastCode(phone);
	}

	/** How often the track was reported shared (shareTrack), all share types together. */
	public synchronized int shareCount(long trackId) {
		return tracks.shareCount(trackId);
	}

	/** Whether the pillar (a lease QR code reads "box-pillar") holds a bike; null if unknown. */
	public synchronized Boolean pillarHasBicycle(String mgrBoxNo, String bPillarNo) {
		Stations.Pillar pillar = stations.pillar(mgrBoxNo, bPillarNo);
		return pillar == null ? null : pillar.hasBicycle;
	}

	void route(String path, Handler handler) {
		mRoutes.put(path, handler);
	}

	/** Keeps the bytes and gives the URL that serves them; the last path segment is unique. */
	String storeFile(String name, byte[] data) {
		String path = "/files/" + (++mFileSeq) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "");
		mFiles.put(path, data);
		return baseUrl() + path;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] reply;
		try {
			synchronized (this) {
				Handler handler = mRoutes.get(path);
				if (mFiles.containsKey(path)) {
					reply = mFiles.get(path);
					type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
							: path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
				} else if (handler == null) {
					status = 404;
					reply = "not found".getBytes(StandardCharsets.UTF_8);
					type = "text/plain";
				} else {
					Object result = answer(handler, new Call(this, exchange));
					if (result instanceof String) {
						type = "text/xml; charset=utf-8";
					}
					reply = result.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		} finally {
			exchange.close();
		}
	}

	private static Object answer(Handler handler, Call call) {
		try {
			try {
				Object result = handler.handle(call);
				if (result instanceof JSONObject) {
					((JSONObject) result).put("code", 0);
				}
				return result == null ? new JSONObject().put("code", 0) : result;
			} catch (Fail fail) {
				return new JSONObject().put("code", fail.code).put("error", fail.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				return new JSONObject().put("code", REQUEST_FAILED).put("error", "请求失败");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One request: its query, JSON body or multipart fields and file, and the token's user. */
	static final class Call {
		private final TalletiaServer mServer;
		final Map<String, String> query = new HashMap<String, String>();
		final Map<String, String> fields = new HashMap<String, String>();
		JSONObject body = new JSONObject();
		byte[] file;
		String fileName;

		Call(TalletiaServer server, HttpExchange exchange) throws IOException {
			mServer = server;
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
			byte[] data = exchange.getRequestBody().readAllBytes();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("multipart/")) {
				parseMultipart(data, contentType);
				return;
			}
			String text = new String(data, StandardCharsets.UTF_8).trim();
			if (text.length() > 0 && !text.equals("null")) {
				try {
					body = new JSONObject(text);
				} catch (JSONException e) {
					body = null;
				}
			}
		}

		private static String decode(String text) {
			try {
				return URLDecoder.decode(text, "UTF-8");
			} catch (Exception e) {
				return text;
			}
		}

		private void parseMultipart(byte[] data, String contentType) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
			if (!m.find()) {
				return;
			}
			byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(data, delimiter, 0);
			while (pos >= 0) {
				int start = pos + delimiter.length + 2;
				int next = indexOf(data, delimiter, start);
				int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (next < 0 || headEnd < 0 || headEnd > next) {
					return;
				}
				String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(data, headEnd + 4, Math.max(headEnd + 4, next - 2));
				String name = attribute(head, "(?<![A-Za-z])name"), filename = attribute(head, "filename");
				if (filename != null) {
					if (content.length > 0) {
						file = content;
						fileName = filename;
					}
				} else if (name != null) {
					fields.put(name, new String(content, StandardCharsets.UTF_8));
				}
				pos = next;
			}
		}

		private static String attribute(String head, String key) {
			Matcher m = Pattern.compile(key + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(head);
			return m.find() ? m.group(1) : null;
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		/** The first of the keys found in the JSON body, the form fields or the query; else null. */
		String text(String... keys) {
			if (body == null) {
				throw new Fail(BAD_PARAM, "参数错误");
			}
			for (String key : keys) {
				Object value = body.opt(key);
				if (value != null && value != JSONObject.NULL) {
					return value.toString();
				}
				if (fields.containsKey(key)) {
					return fields.get(key);
				}
				if (query.containsKey(key)) {
					return query.get(key);
				}
			}
			return null;
		}

		String text(String key, String fallback) {
			String value = text(key);
			return value == null ? fallback : value;
		}

		long number(String key, long fallback) {
			return (long) decimal(key, fallback);
		}

		double decimal(String key, double fallback) {
			String value = text(key);
			try {
				return value == null ? fallback : Double.parseDouble(value.trim());
			} catch (NumberFormatException e) {
				throw new Fail(BAD_PARAM, "参数错误");
			}
		}

		/** The token's user, or 0 without a valid token. */
		int viewer() {
			return mServer.accounts.uidOfToken(query.get("token"));
		}

		/** The token's user; refused with "not login" without a valid token. */
		int uid() {
			int uid = viewer();
			if (uid == 0) {
				throw new Fail(NOT_LOGIN, "请先登录");
			}
			return uid;
		}
	}

	static String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	static String now() {
		return formatTime(System.currentTimeMillis());
	}

	/** MD5 as 32 lowercase hex digits. */
	static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A PNG image of one solid colour. */
	static byte[] png(int width, int height, int rgb) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(0);
			for (int x = 0; x < width; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		byte[] buffer = new byte[raw.size() + 64];
		byte[] idat = Arrays.copyOf(buffer, deflater.deflate(buffer));
		byte[] ihdr = { 0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(out, data.length);
		out.writeBytes(typeBytes);
		out.writeBytes(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}
}
