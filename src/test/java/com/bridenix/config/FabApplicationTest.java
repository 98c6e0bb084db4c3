/*
 * Checks what FabApplication sets up when Robolectric creates it: the shared static context,
 * preferences, store defaults, device values, app version and the HTTP client with its cookie
 * handling. A tablet case runs under a large landscape screen qualifier, and a last case writes
 * the private version field by reflection to reach the fallback.
 */
package com.bridenix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.bridenix.FabTestBase;

import java.lang.reflect.Field;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.params.HttpConnectionParams;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class FabApplicationTest extends FabTestBase {

	@Test
	public void startUpLoadsSettingsDeviceInfoVersionAndOneCookieStore() {
		FabApplication app = (FabApplication) RuntimeEnvironment.getApplication();
		// The static context is the very application instance that Robolectric created, not a copy
		// or another context.
		assertSame(app, FabApplication.BASE_CONTEXT);
		assertNotNull(FabApplication.FAB_PREF);
		assertEquals("store.example", app.storeUrl);
		assertEquals("http://", app.storeScheme);
		assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), FabApplication.DEVICE_ID);
		assertEquals(app.getResources().getDisplayMetrics().densityDpi, FabApplication.DEVICE_DENSITY_DPI);
		// Width must be positive and never larger than height, so it holds the shorter side
		// whatever the screen orientation.
		assertTrue(FabApplication.DEVICE_WIDTH > 0 && FabApplication.DEVICE_WIDTH <= FabApplication.DEVICE_HEIGHT);
		assertFalse(FabApplication.IS_TAB);
		assertEquals(android.os.Build.VERSION.SDK_INT, FabApplication.API_LEVEL);
		assertEquals("1.0", FabApplication.getAppVersion());
		assertEquals("1.0", FabSharedPrefs.getAppVersion());
		// The client and the request context must share one cookie store object, so cookies from
		// any request reach later ones.
		assertSame(FabApplication.getHTTPClient().getCookieStore(),
				FabApplication.getHTTPContext().getAttribute(ClientContext.COOKIE_STORE));
		assertTrue(FabApplication.webCookieManager.acceptCookie());
		// The socket timeout is 2 × 60 × 1000 = 120000 ms.
		assertEquals(2 * 60 * 1000, HttpConnectionParams.getSoTimeout(FabApplication.getHTTPClient().getParams()));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void largeScreensAreTabletsAndWidthIsTheShorterSide() {
		// Even in landscape, where the screen is wider than tall, width stays the shorter side.
		assertTrue(FabApplication.IS_TAB);
		assertTrue(FabApplication.DEVICE_WIDTH < FabApplication.DEVICE_HEIGHT);
	}

	@Test
	public void emptyOrZeroVersionFallsBackToBaseVersion() throws Exception {
		// APP_VERSION is private, so reflection writes it; "0.0" and then "" must both yield
		// BASE_APP_VERSION.
		Field version = FabApplication.class.getDeclaredField("APP_VERSION");
		version.setAccessible(true);
		version.set(null, "0.0");
		assertEquals(FabEnvironment.BASE_APP_VERSION, FabApplication.getAppVersion());
		version.set(null, "");
		assertEquals(FabEnvironment.BASE_APP_VERSION, FabApplication.getAppVersion());
	}
}
