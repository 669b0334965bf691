// Stand-in for the Umeng push SDK with no push server: enable answers with a device token made for this
// process, and an alias is accepted and kept nowhere.
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushAgent {

	private static final PushAgent sInstance = new PushAgent();

	private final String mDeviceToken = UUID.randomUUID().toString().replace("-", "");

	private PushAgent() {
	}

	public static PushAgent getInstance(Context context) {
		return sInstance;
	}

	/**
	 * Ignored here, whereas the Umeng SDK turns its debug logging on or off with it.
	 */
	public void setDebugMode(boolean debugMode) {
	}

	public void enable(final IUmengRegisterCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onRegistered(mDeviceToken);
			}
		});
	}

	public void addAlias(String alias, String type) {
	}
}
