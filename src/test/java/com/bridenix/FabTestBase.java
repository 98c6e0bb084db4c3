package com.bridenix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.bridenix.config.FabApplication;
import com.bridenix.connection.CookieStoreProxy;
import com.bridenix.start.Host;
import com.bridenix.stubs.StoreServer;
import com.bridenix.views.fragments.WebviewFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric makes a new FabApplication for each test but keeps the app's classes loaded, so the
 * handles that CookieStoreProxy reads once at class load, and the preferences that FabApplication
 * caches, would still belong to an earlier test's application. A real process has one application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FabTestBase {

	private StoreServer storeServer;

	@Before
	public void joinCookieStoreProxyToThisApplication() throws Exception {
		set("webCookieSyncManager", FabApplication.webCookieSyncManager);
		set("webCookieManager", FabApplication.webCookieManager);
		set("nativeCookieStore", FabApplication.getHTTPClient().getCookieStore());
	}

	@After
	public void forgetThisApplicationsPreferences() {
		FabApplication.FAB_PREF = null;
	}

	@After
	public void stopStoreServer() {
		if (storeServer != null) {
			storeServer.stop();
		}
	}

	/** Starts the stand-in of the store's servers for this test. */
	protected StoreServer startStoreServer(File storesJson) throws Exception {
		stopStoreServer();
		storeServer = Host.startStoreServer(storesJson);
		return storeServer;
	}

	protected StoreServer startStoreServer() throws Exception {
		return startStoreServer(Host.STORES_JSON);
	}

	/** Writes a stores.json for the stand-in to serve. */
	protected static File storesJson(String json) throws Exception {
		File file = Files.createTempFile("stores", ".json").toFile();
		Files.write(file.toPath(), json.getBytes("UTF-8"));
		return file;
	}

	/** Opens a popup over the main WebView, as the WebView does for window.open. */
	protected static WebView openPopup(WebviewFragment fragment) {
		WebView main = fragment.mWebview;
		Message message = Message.obtain(new Handler(Looper.getMainLooper()));
		message.obj = main.new WebViewTransport();
		shadowOf(main).getWebChromeClient().onCreateWindow(main, false, true, message);
		return fragment.mWebviewPop;
	}

	private static void set(String name, Object value) throws Exception {
		Field field = CookieStoreProxy.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
