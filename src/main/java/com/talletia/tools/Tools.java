/*
 * Static helpers with no state of their own. They map download URLs to files under the app's
 * private storage, check connectivity, compute great-circle distance, and turn timestamps into
 * absolute or relative text built from string resources. They also produce MD5 hex digests of
 * files, streams or strings, and read streams into strings.
 */
package com.talletia.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.talletia.Talletia.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * some common methods for tools.
 * 
 */
public class Tools {
	/**
	 * 24 × 60 × 60 × 1000 = 86400000 ms in one day.
	 */
	private static final int DAY_IN_MILLSECONDS = 86400000;
	/**
	 * Earth radius in metres, so calcDistFromAToB returns metres.
	 */
	private static final double EARTH_RADIUS = 6378137.0;

	/**
	 * get file name from url.
	 * 
	 * @param url
	 *            to get file name
	 * @return file name from url
	 */
	public static String getFileNameFromUrl(String url) {
		int index = url.lastIndexOf("/");
		return index >0 ? url.substring(index+1) : null;
	}

	/**
	 * get launch cover file from url.
	 * 
	 * @param context
	 *            of activity
	 * @param url
	 *            to get launch cover file
	 * @return launch cover file
	 */
	public static File getLaunchCoverFileFromUrl(Context context,String url) {
		// Creates the "cover" folder under the app files directory if needed; the returned file
		// itself is not created.
		File path = new File(context.getFilesDir(), "cover");
		if (!path.exists())
			path.mkdirs();
		return new File(path, getFileNameFromUrl(url));
	}
	
	/**
	 * get cities file from url.
	 * 
	 * @param context
	 *            of activity
	 * @param url
	 *            to get cities file
	 * @return cities file
	 */
	public static File getCitiesFileFromUrl(Context context,String url) {
		File path = new File(context.getFilesDir(), "data");
		if (!path.exists())
			path.mkdirs();
		return new File(path, getFileNameFromUrl(url));
	}
	
	/**
	 * get current network state.
	 * 
	 * @param context
	 *            of activity
	 * @return current network state
	 */
	public static boolean getConnectNetState(Context context) {
		// Stays false when there is no active network, when the Wi-Fi or mobile entry for that
		// type is not CONNECTED, or when any exception is thrown.
		boolean netstate = false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo info = connManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					// An available active network is not enough: for Wi-Fi and mobile, the
					// per-type state must also be CONNECTED.
					NetworkInfo.State wifiState = connManager.getNetworkInfo(
							ConnectivityManager.TYPE_WIFI).getState();
					if (NetworkInfo.State.CONNECTED == wifiState) {
						netstate = true;
					}
				} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					NetworkInfo.State mobileState = connManager.getNetworkInfo(
							ConnectivityManager.TYPE_MOBILE).getState();
					if (NetworkInfo.State.CONNECTED == mobileState) {
						netstate = true;
					}

				} else {
					// other available network types count as connected
					netstate = true;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return netstate;
	}
	
	private static double rad(double d) {
        return d * Math.PI / 180.0;
    }
	
	public static float calcDistFromAToB(double latA, double lngA, double latB, double lngB) {
        double radLatA = rad(latA);
        double radLatB = rad(latB);
        double a = radLatA - radLatB;
        double b = rad(lngA) - rad(lngB);
        // Haversine formula for the central angle in radians. Example: one degree of latitude
        // along a meridian gives about 0.0174533 rad, or about 111319.49 m.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + 
				   Math.cos(radLatA) * Math.cos(radLatB) * 
				   Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Rounds to four decimal places before narrowing to float.
		s = Math.round(s * 10000) / 10000.0;
		return (float) s;
	}
	
	public static boolean isExternalStorageAvailable() {
        // A read-only mount is a different state, so it counts as unavailable.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
	
	public static String formatTime(long time) {
		// Builds a new formatter on each call and uses the default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date(time);
		return format.format(date);
	}
	
	public static int getDefaultUserAvatar(int gender) {
        // Gender 1 maps to the male image and any other value to the female one. This matches the
        // default of 1 that SharedPreferencesTools uses for gender.
        return (gender==1) ? R.drawable.ico_default_photo_male : R.drawable.ico_default_photo_female; 
    }

	public static String formatTimeFriendly(Context context, long timestamp) {
		// Without 24-hour formatting, dates from this year use the pattern from the localized
		// string resource.
		return formatTimeFriendly(context, timestamp, false);
	}

	public static String formatTimeFriendly(Context context, long timestamp, boolean format24Hours) {
		Calendar current = Calendar.getInstance();
		// Taken before current is truncated to midnight below, so the minute difference uses the
		// real current time.
		long currentTimestamp = current.getTimeInMillis();
		
		Calendar old = Calendar.getInstance();
		old.setTimeInMillis(timestamp);
		
		String description = "";
		
		// past
		if (current.after(old)) {
			current.set(Calendar.HOUR_OF_DAY, 0);
			current.set(Calendar.MINUTE, 0);
			current.set(Calendar.SECOND, 0);
			current.set(Calendar.MILLISECOND, 0);

			// today
			if (current.before(old)) {
				// Example: now 10:30 and timestamp 10:05 give 25, shown with the minutes plural.
				// At 60 minutes or more, the clock time of the timestamp is shown instead.
				long diffMinutes = (currentTimestamp - timestamp) / 1000 / 60;
				if (diffMinutes <= 1) {
					description = context.getString(R.string.format_time_friendly_right_now);					
				} else {
					if (diffMinutes < 60) {
						int minutes = (int) diffMinutes; 
						description = context.getResources().getQuantityString(R.plurals.format_time_friendly_minute_value,
								minutes, minutes);						
					} else {
						description = context.getString(R.string.format_time_friendly_today_value,
								old.get(Calendar.HOUR_OF_DAY), old.get(Calendar.MINUTE));					
					}					
				}
			}
			// yesterday
			else if (current.getTimeInMillis() - timestamp < DAY_IN_MILLSECONDS) {
				description = context.getString(R.string.format_time_friendly_yesterday_value,
							old.get(Calendar.HOUR_OF_DAY), old.get(Calendar.MINUTE));
			}
			else {
				// this year
				if (current.get(Calendar.YEAR) == old.get(Calendar.YEAR)) {
					String pattern = (format24Hours) ? "M-d HH:mm" : context.getString(R.string.format_time_friendly_this_year);
					SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
					description = format.format(new Date(timestamp));					
				}
				// full format
				else {
					description = formatTime(timestamp);
				}
			}
		}
		// now or future
		else {
			description = context.getString(R.string.format_time_friendly_right_now);
		}
		
		return description;
	}

	public static String getMD5(File file) {
		String value = null;
		// A path that is missing or is a directory gives "". A read or digest failure gives null.
		if (!file.isFile() || !file.exists()) {
			value = "";
		} else {
			MessageDigest digest = null;
			FileInputStream in = null;
			byte buffer[] = new byte[1024];
			int len;
			try {
				digest = MessageDigest.getInstance("MD5");
				in = new FileInputStream(file);
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					digest.update(buffer, 0, len);
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			BigInteger bigInt = new BigInteger(1, digest.digest());
			// The signum of 1 keeps the value non-negative. %032x restores the leading zeros that
			// BigInteger drops, so the digest is always 32 hex digits.
			value = String.format("%032x", bigInt);
		}
		return value;
	}

	public static String getMD5(InputStream is) {
		String value = null;
		MessageDigest digest = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			while ((len = is.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			// Closes the caller's stream only when reading succeeds.
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		BigInteger bigInt = new BigInteger(1, digest.digest());
		value = String.format("%032x", bigInt);
		return value;
	}
	
	public static String getMD5(String text) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			// Encodes with the platform default charset, so the digest depends on it for non-ASCII
			// text.
			digest.update(text.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return String.format("%032x", new BigInteger(1, digest.digest()));
	}
	
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine strips line terminators and nothing is put back, so "a\nb" becomes
				// "ab".
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();

	}
}
