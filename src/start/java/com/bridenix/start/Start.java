package com.bridenix.start;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.bridenix.config.FabApplication;
import com.bridenix.config.FabSharedPrefs;
import com.bridenix.stubs.StoreServer;
import com.bridenix.views.activities.HomeActivity;
import com.bridenix.views.fragments.WebviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does: FabApplication from the manifest, then HomeActivity from the
 * launcher, with the stand-in of the store's servers running, and prints what the screen shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StoreServer server = Host.startStoreServer();
		try {
			ActivityController<HomeActivity> home = Host.launch(Host.launcherIntent());
			Host.runStartedServices();
			Host.settle(FabSharedPrefs::isTokenSentToServer, 10000);
			show(home.get(), server);
		} finally {
			server.stop();
		}
	}

	static void show(HomeActivity activity, StoreServer server) {
		WebviewFragment fragment = (WebviewFragment) activity.getSupportFragmentManager().getFragments().get(0);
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
