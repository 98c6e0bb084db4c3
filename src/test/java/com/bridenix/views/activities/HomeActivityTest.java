/*
 * Covers how HomeActivity routes incoming intents to store pages and how the back key behaves. A
 * store link arrives as a notifUrl extra or as the l query parameter of a VIEW intent; its path is
 * decoded and appended to the store origin, and a plain launcher intent leaves the current page
 * alone. Back closes an open popup first. Otherwise it runs refreshOnBrowserBack() in the page and
 * acts on the answer, leaves a non-home page for home, or asks before exiting on home. The helpers
 * supply the WebView history and focus that Robolectric's WebView lacks.
 */
package com.bridenix.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bridenix.start.Host.fragment;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.bridenix.FabTestBase;
import com.bridenix.config.FabApplication;
import com.bridenix.start.Host;
import com.bridenix.views.fragments.WebviewFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class HomeActivityTest extends FabTestBase {

	private static String loadedUrl(HomeActivity activity) {
		// The last URL passed to the main WebView's loadUrl, as recorded by Robolectric's shadow.
		return shadowOf(fragment(activity).mWebview).getLastLoadedUrl();
	}

	private static boolean back(HomeActivity activity) {
		// Calls onKeyDown directly, so the result tells whether the activity consumed the key;
		// every test expects true.
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Puts the pages into the WebView's history as its engine does once they load; it reports the home page as http://store.example/ */
	private static void loaded(WebView webView, String... urls) {
		for (String url : urls) {
			// Entries go into the shadow's history in the order given, so the last URL is treated
			// as the current page.
			shadowOf(webView).pushEntryToHistory(url);
		}
	}

	/**
	 * Gives the WebView focus as a touch on the page does; Robolectric's WebView has no engine to
	 * take focus itself.
	 */
	private static void touch(WebView webView) {
		// handleFocusGainInternal is a hidden View method, so it is called by reflection, with
		// FOCUS_DOWN and no rectangle. The assert catches a call that did not actually give focus.
		ReflectionHelpers.callInstanceMethod(View.class, webView, "handleFocusGainInternal",
				ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
		assertTrue(webView.isFocused());
	}

	/** Presses back on the store's home page, where the page's script answers the given value. */
	private static AlertDialog backOnHome(HomeActivity activity, String pageAnswer) {
		// Makes the home page the current history entry, expects back to evaluate the refresh
		// script, then calls the captured callback with the answer the page's script would return.
		ShadowWebView webView = shadowOf(fragment(activity).mWebview);
		loaded(fragment(activity).mWebview, "http://store.example/");
		assertTrue(back(activity));
		assertEquals("refreshOnBrowserBack();", webView.getLastEvaluatedJavascript());
		webView.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
		// The latest dialog, or null if none was created, which is how callers tell whether the
		// exit prompt appeared.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void storeLinksFromNotificationsAndViewIntentsOpenTheirPage() {
		ActivityController<HomeActivity> home = Host.launch(new Intent().putExtra("notifUrl", "%2Fsale%2F42"));
		assertEquals("http://store.example/sale/42", loadedUrl(home.get()));

		// newIntent reaches the running activity; the l parameter %2Fwomen%2F7 decodes to
		// /women/7.
		home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/?l=%2Fwomen%2F7")));
		assertEquals("http://store.example/women/7", loadedUrl(home.get()));

		// A launcher intent carries no link, so the page stays at /women/7.
		home.newIntent(Host.launcherIntent());
		assertEquals("http://store.example/women/7", loadedUrl(home.get()));

		// After recreate, the fresh instance must handle links too. %40maps.example%2Fx decodes to
		// @maps.example/x and is still appended to the store origin, not loaded as another host.
		home.recreate();
		home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/?l=%40maps.example%2Fx")));
		assertEquals("http://store.example/@maps.example/x", loadedUrl(home.get()));

		// A cold launch with a VIEW intent loads its link as well.
		HomeActivity viewed = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/?l=%2Fmen"))).get();
		assertEquals("http://store.example/men", loadedUrl(viewed));
	}

	@Test
	public void backClosesThePopupFirst() {
		HomeActivity activity = Host.launch(Host.launcherIntent()).get();
		WebviewFragment fragment = fragment(activity);
		// openPopup comes from the test base. With a popup open, back must null mWebviewPop and
		// destroy the popup WebView.
		WebView popup = openPopup(fragment);
		assertTrue(back(activity));
		assertNull(fragment.mWebviewPop);
		assertTrue(shadowOf(popup).wasDestroyCalled());
	}

	@Test
	public void backWithHistoryAsksThePage() {
		HomeActivity activity = Host.launch(Host.launcherIntent()).get();
		WebView webView = fragment(activity).mWebview;
		// Two history entries plus focus model a page the user navigated to. Back then only
		// evaluates the script: there is no new load and no exit dialog.
		webView.loadUrl("http://store.example/sale/1");
		loaded(webView, "http://store.example/", "http://store.example/sale/1");
		touch(webView);
		assertTrue(back(activity));
		assertEquals("refreshOnBrowserBack();", shadowOf(webView).getLastEvaluatedJavascript());
		assertEquals("http://store.example/sale/1", shadowOf(webView).getLastLoadedUrl());
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void backAwayFromHomeLoadsHomeAndThenForgetsThePageLeft() {
		// Here the notification path is not encoded, and the page is the only history entry, so
		// there is nothing to go back to.
		HomeActivity activity = Host.launch(new Intent().putExtra("notifUrl", "/sale/42")).get();
		WebView webView = fragment(activity).mWebview;
		loaded(webView, "http://store.example/sale/42");
		assertTrue(back(activity));
		// Back off a non-home page with no history loads the bare origin and records the page left
		// as invalidHistoryPage.
		assertEquals("http://store.example", shadowOf(webView).getLastLoadedUrl());
		assertEquals("http://store.example/sale/42", FabApplication.getApplication(activity).invalidHistoryPage);
		assertNull(ShadowAlertDialog.getLatestDialog());

		// Once home has loaded, back clears the WebView history and shows the exit dialog.
		loaded(webView, "http://store.example/");
		touch(webView);
		assertTrue(back(activity));
		assertTrue(shadowOf(webView).wasClearHistoryCalled());
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backOnHomeAsksBeforeExiting() {
		HomeActivity activity = Host.launch(Host.launcherIntent()).get();
		// A "handled" answer means the page dealt with back itself, so no dialog is created.
		assertNull(backOnHome(activity, "\"handled\""));

		// A "goBack" answer on home brings up the exit prompt; the negative button keeps the
		// activity running.
		AlertDialog dialog = backOnHome(activity, "\"goBack\"");
		assertEquals("Are you sure you want to exit Fab?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs any work the click posted before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		// A null answer also brings up the prompt, and the positive button finishes the activity.
		dialog = backOnHome(activity, null);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
