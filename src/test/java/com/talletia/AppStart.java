/*
 * Shared setup for the Robolectric tests: one server replacement for the whole JVM, a way to wait
 * on work done off the main thread, and helpers that walk from the launcher into the main screen.
 * Tests reach each next screen by taking the intent an activity started and building that activity
 * with follow, which checks the class first.
 */
package com.talletia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talletia.Talletia.LauncherActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.server.TalletiaServer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as the launcher does, against the server replacement.
 */
public final class AppStart {

	/**
	 * Static, so it lives across tests and application instances; startServer sets it on first
	 * use.
	 */
	public static TalletiaServer server;

	private AppStart() {
	}

	/**
	 * Starts the server replacement once and points the app at it; TestTalletiaApplication calls
	 * this before each test's application starts. AsyncTasks run at once on the calling thread, so
	 * a request's result is waiting on the main looper when execute() returns.
	 */
	public static TalletiaServer startServer() {
		if (server == null) {
			server = TalletiaServer.start();
		}
		// Set on every call and not just the first, so each new application sees the base URL.
		System.setProperty("talletia.server", server.baseUrl());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return server;
	}

	/** Runs the main looper until the condition holds, letting background threads finish. */
	public static void runUntil(BooleanSupplier condition, long timeoutMs) {
		// The condition is checked at least once even with a zero timeout, and a condition still
		// false when time runs out throws.
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// Sleeping between idles gives background threads time to post their results to
				// the main looper.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("condition not met in " + timeoutMs + " ms");
	}

	/** Launches LauncherActivity from the launcher and follows it past the splash. */
	public static ActivityController<MainActivity> launchToMain() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
		// Advances the looper clock two seconds so that a delayed splash transition has run.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		Activity splash = launcher.get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		if (!splash.isFinishing() || next == null) {
			throw new AssertionError("the splash did not open the main screen");
		}
		// Takes the launcher through the rest of its lifecycle before the main screen is built.
		launcher.pause().stop().destroy();
		return follow(MainActivity.class, next);
	}

	/** Builds and shows the activity that an intent started. */
	public static <T extends Activity> ActivityController<T> follow(Class<T> type, Intent started) {
		// Names the class that was actually started, so a wrong navigation shows up here.
		if (!type.getName().equals(started.getComponent().getClassName())) {
			throw new AssertionError("started " + started.getComponent().getClassName());
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, started).setup();
		// Runs what setup posted, such as the first server replies delivered by the immediate
		// AsyncTasks.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}
}
