package com.bridenix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.bridenix.config.FabApplication;
import com.bridenix.config.FabSharedPrefs;
import com.bridenix.stubs.StoreServer;
import com.bridenix.views.activities.HomeActivity;
import com.bridenix.views.fragments.WebviewFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does: FabApplication from the manifest, then HomeActivity from the
 * launcher, with the stand-in of the store's servers running, and prints what the screen shows.
 * With -Dpush.msg and -Dpush.l, a push then reaches the app and its notification is tapped. With
 * -Dstores.json, the stand-in serves that file as the store's settings.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StoreServer server = Host.startStoreServer(new File(System.getProperty("stores.json", Host.STORES_JSON.getPath())));
		try {
			ActivityController<HomeActivity> home = Host.launch(Host.launcherIntent());
			// The store refresh that the launch starts saves the store's scheme before registration reads it.
			Host.settle(Host::asyncTasksDone, 10000);
			Host.runStartedServices();
			Host.settle(FabSharedPrefs::isTokenSentToServer, 10000);
			show(home.get(), server);

			String message = System.getProperty("push.msg");
			String link = System.getProperty("push.l");
			if (message != null || link != null) {
				Host.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/global")
						.putExtra("msg", message).putExtra("l", link));
				NotificationManager manager = (NotificationManager) home.get().getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = shadowOf(manager).getNotification(0);
				System.out.println("== notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
						+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " (tapped) ==");
				notification.contentIntent.send();
				home.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
				show(home.get(), server);
			}
		} finally {
			server.stop();
		}
	}

	static void show(HomeActivity activity, StoreServer server) {
		WebviewFragment fragment = Host.fragment(activity);
		WebView webView = fragment.mWebview;
		System.out.println("== " + activity.getTitle() + " (HomeActivity) ==");
		System.out.println("WebView loads:        " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("WebView visible:      " + (webView.getVisibility() == View.VISIBLE));
		System.out.println("user agent:           " + webView.getSettings().getUserAgentString());
		System.out.println("error view visible:   " + (fragment.errorView.getVisibility() == View.VISIBLE));
		System.out.println("progress:             " + fragment.progressBar.getProgress());
		System.out.println("popup open:           " + (fragment.mWebviewPop != null));
		System.out.println("store:                " + FabSharedPrefs.getStoreScheme() + FabSharedPrefs.getStoreUrl());
		System.out.println("app version:          " + FabApplication.getAppVersion());
		System.out.println("token sent to server: " + FabSharedPrefs.isTokenSentToServer());
		System.out.println("server's tokens:      " + server.deviceTokens);
		System.out.println("saved cookies:        " + FabSharedPrefs.getFabCookies());
	}
}
