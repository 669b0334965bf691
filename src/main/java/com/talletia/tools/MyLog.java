/*
 * Passes tag and message straight to Log.d or Log.e, so turning the flag off silences every caller
 * at once.
 */
package com.talletia.tools;

import android.util.Log;

/**
 * Log wrapper that writes only while AppConstants.LOG_ENABLE is set.
 */
public class MyLog {

	public static void d(String tag, String msg) {
		if (AppConstants.LOG_ENABLE) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (AppConstants.LOG_ENABLE) {
			Log.e(tag, msg);
		}
	}
}
