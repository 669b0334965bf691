/*
 * Prepares each test's process before the real start-up runs.
 */
package com.talletia.Talletia;

import android.os.Environment;

import com.talletia.AppStart;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric creates this in place of TalletiaApplication for every test: the app then starts,
 * as in a new process on a phone with its storage mounted, against the server replacement.
 */
public class TestTalletiaApplication extends TalletiaApplication {

	@Override
	public void onCreate() {
		AppStart.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// sRunning is static and survives between tests; clearing it stops an earlier test's main
		// screen from affecting this test's start-up.
		MainActivity.sRunning = false;
		super.onCreate();
	}
}
