package com.bridenix.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * One test in its own class, so that this JVM starts the app once, as a device does, with cookies
 * saved by an earlier run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SavedCookiesAtStartTest.EarlierRunApplication.class)
public class SavedCookiesAtStartTest {

	/** FabApplication started on a device whose settings hold a session saved by an earlier run. */
	public static class EarlierRunApplication extends FabApplication {
		@Override
		public void onCreate() {
			getSharedPreferences(getString(com.bridenix.R.string.app_name), Context.MODE_PRIVATE).edit()
					.putString("fabCookies", "sessionid=abc; domain=store.example<@@>sessionid<##>abc<##>false<##>0<==>")
					.commit();
			super.onCreate();
		}
	}

	@Test
	public void savedCookiesAreRestoredIntoTheHttpClientAndTheWebView() {
		List<Cookie> cookies = FabApplication.getHTTPClient().getCookieStore().getCookies();
		assertEquals(1, cookies.size());
		assertEquals("sessionid", cookies.get(0).getName());
		assertEquals("abc", cookies.get(0).getValue());
		assertEquals("store.example", cookies.get(0).getDomain());
		assertEquals("sessionid=abc", CookieManager.getInstance().getCookie("http://store.example/"));
	}
}
