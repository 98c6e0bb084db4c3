package com.bridenix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.bridenix.stubs.StoreServer;
import com.bridenix.views.activities.HomeActivity;
import com.bridenix.views.fragments.WebviewFragment;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Glue that plays the Android host's part under Robolectric: it launches HomeActivity, starts the
 * services that the app or Play services ask for, and lets background work finish.
 */
public final class Host {

	public static final int STORE_PORT = 80;
	public static final int STORE_TLS_PORT = 443;

	/** The stores.json that the stand-in serves by default */
	public static final File STORES_JSON = new File("stubs/stores.json");

	private Host() {
	}

	/** Starts the stand-in of the store's servers, serving the given stores.json */
	public static StoreServer startStoreServer(File storesJson) throws Exception {
		StoreServer server = new StoreServer(STORE_PORT, STORE_TLS_PORT, storesJson);
		server.start();
		return server;
	}

	/** @return the WebviewFragment that HomeActivity hosts */
	public static WebviewFragment fragment(HomeActivity activity) {
		return (WebviewFragment) activity.getSupportFragmentManager().getFragments().get(0);
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), HomeActivity.class.getName());
	}

	/** Creates, starts and resumes HomeActivity for the intent, as the launcher or a link would. */
	public static ActivityController<HomeActivity> launch(Intent intent) {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Runs each service that the app started, in order, until none is left. */
	public static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(Class.forName(intent.getComponent().getClassName()), intent);
		}
	}

	/** Delivers an intent to the service that the manifest declares for its action. */
	public static void deliver(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		intent.setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null) {
			throw new IllegalStateException("No service declared for " + intent.getAction());
		}
		startService(Class.forName(info.serviceInfo.name), intent);
	}

	@SuppressWarnings("unchecked")
	private static void startService(Class<?> serviceClass, Intent intent) {
		Robolectric.buildService((Class<? extends Service>) serviceClass, intent).create().startCommand(0, 1);
	}

	/** @return true when no AsyncTask is running or waiting */
	public static boolean asyncTasksDone() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/** Lets background threads and the main looper run until done answers true, or for at most the timeout. */
	public static boolean settle(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}
}
