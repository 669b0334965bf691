/*
 * Performs the app's HTTP calls with HttpURLConnection. Every request goes through open, which
 * applies resolveUrl and the timeouts, and text replies come back through readBody. copy moves the
 * bytes for downloads, file parts and replies alike. JSON posts, GETs and multipart uploads return
 * the reply text, or null on an I/O error, while downloadFile reports failure as false or an
 * exception. getErrorResId and parseTime turn server error codes and times into what the app shows
 * and stores.
 */
package com.talletia.tools;

import com.talletia.Talletia.R;
import com.talletia.db.Constants;
import com.talletia.model.PhotoModel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * All HTTP I/O of the app, the server's date format and its error codes.<br>
 * When the system property talletia.server is set (for example http://127.0.0.1:PORT), each
 * request goes to that base URL in place of the scheme, host and port written in the request.
 */
public class HttpTools {

	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Separates multipart parts; each part opens with two dashes and this text, and the body ends
	 * with it followed by two more dashes.
	 */
	private static final String BOUNDARY = "----TalletiaFormBoundary";
	/**
	 * Connect and read timeouts, in milliseconds.
	 */
	private static final int TIMEOUT = 15000;

	public interface onProgressUpdateListener {
		void onProgressUpdate(int progress);
	}

	/**
	 * Server error codes, in order from 1, and the message each one shows.
	 */
	private static final int[] ERROR_RES_IDS = {
			R.string.error_request_failed, R.string.error_bad_param, R.string.error_not_login,
			R.string.error_login_failed, R.string.error_wrong_password, R.string.error_user_not_exists,
			R.string.error_user_locked, R.string.error_login_forbidden, R.string.error_phone_exists,
			R.string.error_phone_not_exists, R.string.error_wrong_phone, R.string.error_phone_code_wrong,
			R.string.error_phone_code_expired, R.string.error_phone_code_failed,
			R.string.error_wrong_old_password, R.string.error_record_not_exists,
			R.string.error_save_photo_failed, R.string.error_version_latest,
			R.string.error_oauth_failed, R.string.error_authz_failed, R.string.oauth_expired };

	/**
	 * @return the string resource of a server error code, or 0 when there is none to show
	 */
	public static int getErrorResId(int code) {
		// Codes start at 1, so code 1 gives the first entry and 21 the last; 0, negatives and 22
		// or more give 0.
		if (code >= 1 && code <= ERROR_RES_IDS.length) {
			return ERROR_RES_IDS[code - 1];
		}
		return 0;
	}

	public static String formatTime(long time) {
		return Tools.formatTime(time);
	}

	public static long parseTime(String time) throws ParseException {
		// A new SimpleDateFormat for each call, since that class is not thread-safe; the text is
		// read in the device's default time zone.
		return new SimpleDateFormat(TIME_PATTERN, Locale.getDefault()).parse(time).getTime();
	}

	/**
	 * Points the url at the talletia.server base URL when that property is set.
	 */
	static String resolveUrl(String url) {
		String server = System.getProperty("talletia.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		// Keeps the url's path and query and replaces everything before them: with the property
		// set to S, a url whose host is followed by /api/x?q=1 becomes S followed by /api/x?q=1,
		// and a url with nothing after the host becomes S alone.
		int start = url.indexOf("://");
		int path = url.indexOf('/', start < 0 ? 0 : start + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}

	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestMethod(method);
		return connection;
	}

	private static String readBody(HttpURLConnection connection) throws IOException {
		// Status codes of 400 and above are read from the error stream, so a server error body is
		// returned as text just like a success; with no stream the result is an empty string.
		InputStream is = connection.getResponseCode() < 400 ? connection.getInputStream()
				: connection.getErrorStream();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		if (is != null) {
			copy(is, os, -1, null);
			is.close();
		}
		return os.toString("UTF-8");
	}

	private static void copy(InputStream is, OutputStream os, long total,
			onProgressUpdateListener listener) throws IOException {
		byte[] buffer = new byte[8192];
		long done = 0;
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
			done += len;
			// Progress is reported only when the total is known: with total 2000, the call after
			// 500 bytes reports 25. A content length of -1 turns progress off.
			if (listener != null && total > 0) {
				listener.onProgressUpdate((int) (done * 100 / total));
			}
		}
	}

	/**
	 * POSTs the JSON text and returns the reply, or null when the request fails.
	 */
	public static String httpPostRequest(String url, String json) {
		try {
			HttpURLConnection connection = open(url, "POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream os = connection.getOutputStream();
			// The body is encoded as UTF-8 to match the declared charset; a null json sends an
			// empty body.
			if (json != null) {
				os.write(json.getBytes("UTF-8"));
			}
			os.close();
			return readBody(connection);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * GETs url + query, where query already starts with "?" or is null or empty.
	 */
	public static String httpGetRequest(String url, String query) {
		try {
			// A null query requests the url as it stands.
			return readBody(open(query == null ? url : url + query, "GET"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return true when the whole body was written to os
	 */
	public static boolean downloadFile(String url, OutputStream os, onProgressUpdateListener listener)
			throws IOException {
		try {
			HttpURLConnection connection = open(url, "GET");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return false;
			}
			InputStream is = connection.getInputStream();
			copy(is, os, connection.getContentLength(), listener);
			is.close();
			os.flush();
			return true;
		} finally {
			os.close();
		}
	}

	public static String uploadPhoto(String url, PhotoModel photo) {
		return postMultipart(url, photo, new File(photo.path));
	}

	/**
	 * Sends the photo's id and description; the file goes along only when it was replaced.
	 */
	public static String updatePhoto(String url, PhotoModel photo) {
		// The file part goes along only when the photo's status is TALLETIA_STATUS_UPDATE_PHOTO;
		// otherwise only the fields are sent.
		return postMultipart(url, photo,
				photo.status == Constants.TALLETIA_STATUS_UPDATE_PHOTO ? new File(photo.path) : null);
	}

	public static String uploadAvatar(String url, File file) {
		try {
			HttpURLConnection connection = openMultipart(url);
			DataOutputStream os = new DataOutputStream(connection.getOutputStream());
			writeFile(os, "avatar", "avatar.jpg", file);
			// The closing boundary ends the form after its single avatar part.
			os.writeBytes("--" + BOUNDARY + "--\r\n");
			os.close();
			return readBody(connection);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String postMultipart(String url, PhotoModel photo, File file) {
		try {
			HttpURLConnection connection = openMultipart(url);
			DataOutputStream os = new DataOutputStream(connection.getOutputStream());
			// An id of -1 sends no id field.
			if (photo.id != -1) {
				writeField(os, "id", String.valueOf(photo.id));
			}
			writeField(os, "track_id", String.valueOf(photo.recordId));
			// A null description is sent as an empty field.
			writeField(os, "desc", photo.description == null ? "" : photo.description);
			writeField(os, "date_time", formatTime(photo.timestamp));
			if (file != null) {
				writeFile(os, "file", file.getName(), file);
			}
			os.writeBytes("--" + BOUNDARY + "--\r\n");
			os.close();
			return readBody(connection);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static HttpURLConnection openMultipart(String url) throws IOException {
		HttpURLConnection connection = open(url, "POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		return connection;
	}

	private static void writeField(DataOutputStream os, String name, String value) throws IOException {
		// The header lines are ASCII and go through writeBytes, which keeps only the low byte of
		// each char; the value goes through UTF-8 so non-ASCII text survives.
		os.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
		os.write(value.getBytes("UTF-8"));
		os.writeBytes("\r\n");
	}

	private static void writeFile(DataOutputStream os, String name, String fileName, File file)
			throws IOException {
		// Every file part is declared as image/jpeg.
		os.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
				+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
		FileInputStream is = new FileInputStream(file);
		copy(is, os, -1, null);
		is.close();
		os.writeBytes("\r\n");
	}
}
