/*
 * Shared Robolectric helpers for the service tests. setUp resets the local broadcast singleton and
 * makes AsyncTask work run inline, idle drains the main looper, runStartedServices handles the
 * queue of started services, and Broadcasts records local broadcasts for later lookup. A test must
 * call setUp before it creates any Broadcasts, so the recorder registers on the fresh manager.
 */
package com.draralin.albaloly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Runs the app's services the way Android would, and records the local broadcasts they send. */
final class TestSupport
{
	private TestSupport() {
	}

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh LocalBroadcastManager for each test, and AsyncTasks run when their result is idled. */
	static void setUp() throws Exception {
		// Clearing the private static instance makes getInstance build a new manager, so receivers
		// registered in earlier tests never hear this test's broadcasts.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Background work runs on the calling thread, and only results posted to the main looper
		// wait for idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands each service intent started so far to its IntentService, one at a time, and delivers
	 * the broadcasts that follow, until no more are started.
	 */
	static void runStartedServices() throws Exception {
		// onHandleIntent is protected, so it is reached through reflection.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Draining the looper first lets queued main-thread work start its services before the
		// loop reads the queue.
		idle();
		// getNextStartedService removes each intent as it is read. Intents started while one is
		// handled are appended and taken in later passes, and the loop ends when the queue is
		// empty.
		for (Intent intent; (intent = shadowOf(context()).getNextStartedService()) != null; ) {
			// The component must name an IntentService subclass, or asSubclass throws.
			Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			// Each intent gets a new instance, which is destroyed afterwards and followed by an
			// idle, so its broadcasts arrive before the next intent runs.
			ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create();
			handle.invoke(controller.get(), intent);
			controller.destroy();
			idle();
		}
	}

	static final class Broadcasts extends BroadcastReceiver {
		final List<Intent> received = new ArrayList<>();

		/** Records the local broadcasts of these actions. */
		Broadcasts(String... actions) {
			IntentFilter filter = new IntentFilter();
			for (String action : actions) filter.addAction(action);
			// Broadcasts that carry the default category only match a filter that lists it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(context()).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}

		/**
		 * Returns the most recently received intent with this action, or null if none arrived.
		 */
		Intent last(String action) {
			Intent result = null;
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) result = intent;
			}
			return result;
		}
	}
}
