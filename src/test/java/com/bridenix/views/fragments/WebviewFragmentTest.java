/*
 * Tests WebviewFragment's WebView setup and its two clients. The Before method launches
 * HomeActivity and keeps the fragment, its main WebView and that WebView's client, so each test
 * calls the client callbacks directly, as the WebView engine would. The tests cover settings and
 * progress, where links are routed, the popup WebView and when it closes, the error view with its
 * reload, and logout clearing session cookies and history.
 */
package com.bridenix.views.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.bridenix.start.Host.fragment;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bridenix.FabTestBase;
import com.bridenix.R;
import com.bridenix.config.FabApplication;
import com.bridenix.start.Host;
import com.bridenix.views.activities.HomeActivity;
import com.bridenix.views.pages.ErrorMessage;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WebviewFragmentTest extends FabTestBase {

	private HomeActivity activity;
	private WebviewFragment fragment;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void launchHome() {
		activity = Host.launch(Host.launcherIntent()).get();
		fragment = fragment(activity);
		webView = fragment.mWebview;
		// The client is read back from the shadow, which records what setWebViewClient received.
		client = shadowOf(webView).getWebViewClient();
	}

	private Intent nextStartedActivity() {
		// Returns the oldest started activity, removing it, or null, so each call checks exactly
		// one link's outcome.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void homePageLoadsWithJavaScriptAppUserAgentProgressAndPlaceholder() {
		assertEquals("http://store.example", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// Whatever the default agent string is, it must end with the app marker and version 1.0.
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" FabAndroidApp app_version/1.0"));

		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		// Progress 60 shows as 60, but 100 resets the bar to 0 rather than leaving it full.
		chrome.onProgressChanged(webView, 60);
		assertEquals(60, fragment.progressBar.getProgress());
		chrome.onProgressChanged(webView, 100);
		assertEquals(0, fragment.progressBar.getProgress());

		// A placeholder background is set on load and removed after a delay; idling the main
		// looper for 2 seconds must remove it, so the delay is at most 2 seconds.
		assertNotNull(webView.getBackground());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(webView.getBackground());
	}

	@Test
	public void linksGoToMailDialerOtherAppsOrStayInTheWebView() {
		// mailto becomes an ACTION_SEND with to, subject, body and cc split out of the query.
		// Returning true means the WebView does not load the URL itself.
		assertTrue(client.shouldOverrideUrlLoading(webView,
				"mailto:help@store.example?subject=Order&body=Hello&cc=boss@store.example"));
		Intent mail = nextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "help@store.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Order", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(new String[] { "boss@store.example" }, mail.getStringArrayExtra(Intent.EXTRA_CC));

		// tel links open the dialer with the number unchanged.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
		Intent dial = nextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());

		// Store pages and the listed social and payment hosts stay in the WebView: each call
		// returns false and starts no activity.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://store.example/sale/1"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.facebook.com/dialog/share"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.paypal.com/checkout"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://masterpass.com/pay"));
		assertNull(nextStartedActivity());

		// Any other host goes out as ACTION_VIEW with the URL unchanged. That includes names that
		// only begin with the store or a payment domain, such as store.example.maps.example, and
		// other schemes such as sms.
		for (String url : new String[] { "https://maps.example/place/1", "http://store.example.maps.example/",
				"https://paypal.com.maps.example/", "sms:5550100" }) {
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			Intent other = nextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, other.getAction());
			assertEquals(url, other.getDataString());
		}
	}

	@Test
	public void popupOpensOverTheMainViewAndItsStoreLinkLoadsInTheMainView() {
		WebView popup = openPopup(fragment);
		// The popup is added to the main WebView's parent, so it sits over the main view.
		assertSame(webView.getParent(), popup.getParent());

		WebViewClient popupClient = shadowOf(popup).getWebViewClient();
		// A store link inside the popup loads in the main view instead. The popup is then
		// detached, destroyed and its field cleared, even though this call returns false.
		assertFalse(popupClient.shouldOverrideUrlLoading(popup, "http://store.example/cart"));
		assertEquals("http://store.example/cart", shadowOf(webView).getLastLoadedUrl());
		assertNull(fragment.mWebviewPop);
		assertNull(popup.getParent());
		assertTrue(shadowOf(popup).wasDestroyCalled());
	}

	@Test
	public void popupClosesOnStoreUrlFacebookCloseThrowbackOrFabLink() throws Exception {
		WebView popup = openPopup(fragment);
		WebViewClient popupClient = shadowOf(popup).getWebViewClient();
		// A login page finishing leaves the popup open; a page finishing on the dialog
		// return/close path closes it.
		popupClient.onPageFinished(popup, "https://www.facebook.com/login");
		assertNotNull(fragment.mWebviewPop);
		popupClient.onPageFinished(popup, "https://www.facebook.com/dialog/return/close");
		assertNull(fragment.mWebviewPop);

		popup = openPopup(fragment);
		popupClient = shadowOf(popup).getWebViewClient();
		// A throwback share URL closes the popup when it finishes, not when it starts.
		popupClient.onPageStarted(popup, "https://www.facebook.com/share?isthrowbackpost=1", null);
		assertNotNull(fragment.mWebviewPop);
		popupClient.onPageFinished(popup, "https://www.facebook.com/share?isthrowbackpost=1");
		assertNull(fragment.mWebviewPop);

		WebView fbPopup = openPopup(fragment);
		WebViewClient fbClient = shadowOf(fbPopup).getWebViewClient();
		// In a real WebView shouldInterceptRequest runs off the main thread, so it is called from
		// a separate thread here; idling the main looper then runs any work posted from there.
		Thread requests = new Thread(() -> {
			// After both link-fab-fb requests, the popup must be closed.
			fbClient.shouldInterceptRequest(fbPopup, "https://store.example/link-fab-fb?code=1");
			fbClient.shouldInterceptRequest(fbPopup, "https://store.example/link-fab-fb.js");
		});
		requests.start();
		requests.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fragment.mWebviewPop);

		popup = openPopup(fragment);
		// A store page starting in the popup closes it and loads in the main view.
		shadowOf(popup).getWebViewClient().onPageStarted(popup, "http://store.example/account", null);
		assertNull(fragment.mWebviewPop);
		assertEquals("http://store.example/account", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void errorViewShowsOopsMessageAndTap() {
		ErrorMessage error = new ErrorMessage(activity);
		// ErrorMessage is built on its own here; its three text views must show the oops, error
		// and tap strings.
		assertEquals(activity.getString(R.string.oops), ((TextView) error.findViewById(R.id.oops)).getText().toString());
		assertEquals(activity.getString(R.string.error_msg), ((TextView) error.findViewById(R.id.errorMsg)).getText().toString());
		assertEquals(activity.getString(R.string.tap), ((TextView) error.findViewById(R.id.tap)).getText().toString());
	}

	@Test
	public void failedLoadShowsErrorViewAndTapReloads() {
		// A host lookup failure shows the error view and makes the WebView INVISIBLE, so it keeps
		// its layout. Progress alone does not bring the page back.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://store.example");
		assertEquals(View.VISIBLE, fragment.errorView.getVisibility());
		assertEquals(View.INVISIBLE, webView.getVisibility());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 80);
		assertEquals(View.INVISIBLE, webView.getVisibility());

		// Tapping the error view reloads once and hides it; progress after that shows the WebView
		// again, unlike before the tap.
		fragment.errorView.performClick();
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		assertEquals(View.INVISIBLE, fragment.errorView.getVisibility());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 80);
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void pageStartWithoutNetworkShowsErrorView() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, starting any page shows the error view without waiting for a
		// load error.
		shadowOf(cm).setActiveNetworkInfo(null);
		client.onPageStarted(webView, "http://store.example/sale", null);
		assertEquals(View.VISIBLE, fragment.errorView.getVisibility());
		assertEquals(View.INVISIBLE, webView.getVisibility());
	}

	@Test
	public void logoutDropsSessionCookiesThenClearsHistory() {
		CookieManager cookies = CookieManager.getInstance();
		cookies.setCookie("http://store.example", "sessionid=abc");
		// This cookie has an Expires attribute, so it is persistent; sessionid has none and is a
		// session cookie.
		cookies.setCookie("http://store.example", "remember=1; Expires=Wed, 01 Jan 2031 00:00:00 GMT");

		// Starting the logout URL drops only session cookies, leaving remember=1. History is not
		// cleared until the next page finishes.
		client.onPageStarted(webView, "http://store.example/accounts/logout/", null);
		assertEquals("remember=1", cookies.getCookie("http://store.example"));
		assertFalse(shadowOf(webView).wasClearHistoryCalled());

		client.onPageFinished(webView, "http://store.example/");
		assertTrue(shadowOf(webView).wasClearHistoryCalled());
		// The page that finished after logout is recorded as invalidHistoryPage.
		assertEquals("http://store.example/", FabApplication.getApplication(activity).invalidHistoryPage);
	}
}
