/*
 * Tests how cookies move between the HTTP client's store, the WebView's cookie manager and the
 * saved preference string. Each saved record is "name=value; domain=D" followed by "<@@>", then
 * name, value, a flag and a number split by "<##>", and ends with "<==>". The helpers turn both
 * live stores into sets, so checks ignore order; the tests check which records a restore accepts
 * and which parts each clear leaves behind.
 */
package com.bridenix.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.webkit.CookieManager;

import com.bridenix.FabTestBase;
import com.bridenix.config.FabApplication;
import com.bridenix.config.FabSharedPrefs;
import com.bridenix.start.Host;
import com.bridenix.tasks.ExecuteRequestAsyncTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;

public class CookieStoreProxyTest extends FabTestBase {

	private static final String SAVED_SESSION = "sessionid=abc; domain=store.example<@@>sessionid<##>abc<##>false<##>0<==>";
	private static final String SAVED_CART = "cart=7; domain=store.example<@@>cart<##>7<##>false<##>0<==>";

	/**
	 * Each client cookie becomes "name=value@domain", so domains take part in the comparison.
	 */
	private static Set<String> nativeCookies() {
		Set<String> cookies = new HashSet<String>();
		for (Cookie cookie : FabApplication.getHTTPClient().getCookieStore().getCookies()) {
			cookies.add(cookie.getName() + "=" + cookie.getValue() + "@" + cookie.getDomain());
		}
		return cookies;
	}

	private static Set<String> browserCookies() {
		String cookies = CookieManager.getInstance().getCookie("http://store.example/");
		// getCookie returns null when no cookie exists, which maps to an empty set; otherwise the
		// header splits on "; ".
		return cookies == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(cookies.split("; ")));
	}

	@Test
	public void storeCookiesOfEachResponseAreSaved() throws Exception {
		startStoreServer();
		CookieStore store = FabApplication.getHTTPClient().getCookieStore();
		// A cookie for a domain outside the store; the saved string must not include it.
		BasicClientCookie tracker = new BasicClientCookie("tracker", "1");
		tracker.setDomain("ads.example");
		store.addCookie(tracker);

		ExecuteRequestAsyncTask task = new ExecuteRequestAsyncTask("POST");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("device_token", "t1");
		task.setParameters(params);
		task.executeTask("http://store.example/mobileV4/register-device-token/");
		// The request runs in the background, so the test waits up to 10 s for the saved string to
		// fill.
		assertTrue(Host.settle(() -> !FabSharedPrefs.getFabCookies().isEmpty(), 10000));

		String saved = FabSharedPrefs.getFabCookies();
		// The pattern admits one sessionid record for store.example only, with dashes and hex
		// digits as its value; the tracker cookie is excluded.
		assertTrue(saved, saved.matches("sessionid=[-0-9a-f]+; domain=store\\.example<@@>sessionid<##>[-0-9a-f]+<##>false<##>0<==>"));
	}

	@Test
	public void savingTheActivityStateCopiesBrowserCookiesToClientAndSettings() {
		CookieManager.getInstance().setCookie("http://store.example", "cart=Nw==");
		CookieManager.getInstance().setCookie("http://store.example", "sessionid=abc");
		// Browser cookies set before launch reach the client and preferences once the activity
		// saves its state.
		Host.launch(Host.launcherIntent()).saveInstanceState(new Bundle());

		assertEquals(new HashSet<String>(Arrays.asList("cart=Nw==@store.example", "sessionid=abc@store.example")), nativeCookies());
		String saved = FabSharedPrefs.getFabCookies();
		String cart = "cart=Nw==; domain=store.example<@@>cart<##>Nw==<##>false<##>0<==>";
		assertTrue(saved, saved.contains(cart));
		assertTrue(saved, saved.contains(SAVED_SESSION));
		// The length check proves the saved string holds exactly these two records and nothing
		// else.
		assertEquals(cart.length() + SAVED_SESSION.length(), saved.length());
	}

	@Test
	public void settingsRestoreBrowserAndClientAndCookiesClear() {
		// The saved string mixes two full records, a "junk" record without "<@@>" and one that
		// ends after three fields.
		FabSharedPrefs.setFabCookies(SAVED_SESSION + "junk<==>a=1; domain=store.example<@@>a<##>1<##>false<==>" + SAVED_CART);
		CookieManager.getInstance().setCookie("http://store.example", "stale=1");

		CookieStoreProxy.setToBrowserFromPrefs();
		// The browser restore drops stale=1 and takes the leading part of every record, malformed
		// ones included.
		assertEquals(new HashSet<String>(Arrays.asList("sessionid=abc", "cart=7", "junk", "a=1")), browserCookies());

		CookieStoreProxy.setToNativeFromPref();
		// The client restore keeps only the two complete records, and afterwards the browser shows
		// just those two as well.
		assertEquals(new HashSet<String>(Arrays.asList("sessionid=abc@store.example", "cart=7@store.example")), nativeCookies());
		assertEquals(new HashSet<String>(Arrays.asList("sessionid=abc", "cart=7")), browserCookies());

		// clearWebCookies empties only the browser, leaving the saved string and both client
		// cookies.
		CookieStoreProxy.clearWebCookies();
		assertTrue(browserCookies().isEmpty());
		assertFalse(FabSharedPrefs.getFabCookies().isEmpty());
		assertEquals(2, nativeCookies().size());

		// clearAllCookies empties all three places, so getCookie then returns null.
		CookieStoreProxy.clearAllCookies();
		assertEquals("", FabSharedPrefs.getFabCookies());
		assertTrue(nativeCookies().isEmpty());
		assertNull(CookieManager.getInstance().getCookie("http://store.example/"));
	}
}
