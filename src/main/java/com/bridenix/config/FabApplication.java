package com.bridenix.config;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.bridenix.connection.CookieStoreProxy;

import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;

/**
 * Application class holding device info, preferences and the shared HTTP client.
 * 
 * @see Application
 */
public class FabApplication extends Application {

	/** Package name */
	public static final String PACKAGE = "com.bridenix";

	/** Base Context of the Application */
	public static Context BASE_CONTEXT;

	/** Version of the Android Device */
	public static int API_LEVEL = 1;

	/** Density of the Device Screen in DPI */
	public static int DEVICE_DENSITY_DPI;
	/** Device width */
	public static int DEVICE_WIDTH;
	/** Device height */
	public static int DEVICE_HEIGHT;

	/** Type of the Device */
	public static boolean IS_TAB; 
	/** Tells whether Hardware acceleration is supported or not */
	public static boolean IS_HARDWARE_ACCELERATION_SUPPORTED; // true if build has hardware acceleration support

	/** {@link Display} Reference */
	public static Display DISPLAY; 

	/** True if the Application is in the Foreground or Paused or other States */
	public static boolean IS_APP_RESUMED;

	/** Android ID of the device */
	public static String DEVICE_ID;

	/** Fab Shared Prefs Memory Reference */
	public static SharedPreferences FAB_PREF; 
	
	/** Application version */
	private static String APP_VERSION  = ""; 

	/** url of the invalid history page */
	public String invalidHistoryPage; 

	private static DefaultHttpClient httpClient;

	private static BasicHttpContext httpContext;

	/** Cookie storage used by WebView */
	public static CookieManager webCookieManager;

	/** Manager for cookie synchronization,Synchronizes current cookies with those in the RAM. */
	public static CookieSyncManager webCookieSyncManager;
	
	/** url of the store */
	public String storeUrl;
	
	/** scheme of the store URL */
	public String storeScheme;
	/** image domain for making image urls */
	public String imageDomain;
	
	/*
	 * Whether the activity should be refreshed on restart
	 */
	private boolean refreshActivityOnRestart;

	/**
	 * This method will initialize the preferences, the device info, the app version,
	 * the API level and the HTTP client and context.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set first: onAppInit, the device ID lookup, setDeviceDisplayInfo, setDeviceType
		// and the cookie sync manager all read BASE_CONTEXT.
		BASE_CONTEXT = getApplicationContext();
		/** Application initialization */
		onAppInit();
		/** Getting DeviceID */
		FabApplication.DEVICE_ID = Settings.Secure.getString(FabApplication.BASE_CONTEXT.getContentResolver(), Settings.Secure.ANDROID_ID);
		/** Setting whether device supports hardware acceleration or not */
		IS_HARDWARE_ACCELERATION_SUPPORTED = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
		/** Initialize Shared Preferences */
		FabSharedPrefs.initializePreferences();
		
		/** Fetch store URL from shared prefs */
		storeUrl = FabSharedPrefs.getStoreUrl();
		storeScheme = FabSharedPrefs.getStoreScheme();
		imageDomain = FabSharedPrefs.getImageDomain();

		setDeviceDisplayInfo();

		setDeviceType();

		// CookieSyncManager.getInstance throws IllegalStateException until createInstance has run,
		// so this must come before any later sync call.
		webCookieSyncManager = CookieSyncManager.createInstance(BASE_CONTEXT);

		/** Checking App version */
		try {
			// A null versionName throws at equalsIgnoreCase. The generic catch absorbs it, and the
			// empty check below then applies the fallback.
			APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			String oldVer = FabSharedPrefs.getAppVersion();
			if (!APP_VERSION.equalsIgnoreCase(oldVer))
				FabSharedPrefs.setAppVersion(APP_VERSION);
		} catch (PackageManager.NameNotFoundException e) {
		}catch (Exception e) {
		}
		// An empty or "0.0" version is replaced with FabEnvironment.BASE_APP_VERSION.
		// getAppVersion applies the same rule.
		if (TextUtils.isEmpty(APP_VERSION) || "0.0".equalsIgnoreCase(APP_VERSION))
			APP_VERSION = FabEnvironment.BASE_APP_VERSION;
		// API_LEVEL stays 1 until this point.
		API_LEVEL = android.os.Build.VERSION.SDK_INT;
		webCookieManager = CookieManager.getInstance();
		webCookieManager.setAcceptCookie(true);
		// The client must be assigned before the context is built, because getFabHttpContext reads
		// its cookie store through getHTTPClient().
		httpClient = getFabHttpClient();
		httpContext = getFabHttpContext();
	}

	/**
	 *	@return Http client object
	 */
	public static DefaultHttpClient getHTTPClient() {
		return httpClient;
	}

	/**
	 * @return DefaultHttpClient
	 */
	private static DefaultHttpClient getFabHttpClient() {
		DefaultHttpClient ret = null;

		HttpParams params = new BasicHttpParams();

		params.setBooleanParameter(HttpProtocolParams.USE_EXPECT_CONTINUE, false);
		params.setBooleanParameter(HttpConnectionParams.STALE_CONNECTION_CHECK, false);
		params.setIntParameter(HttpConnectionParams.SOCKET_BUFFER_SIZE, 8192);
		// 2 * 60 * 1000 = 120000 ms, a two-minute socket read timeout. The buffer is 8192 bytes.
		params.setParameter(HttpConnectionParams.SO_TIMEOUT, 2 * 60 * 1000);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		ret = new DefaultHttpClient(params);
		// getCookieStore creates the client's store on first call, so the store exists before
		// the context shares it.
		ret.getCookieStore().getCookies(); 
		// To close the expired connections
		ret.getConnectionManager().closeExpiredConnections();
		// Redirects that revisit an earlier URL are followed instead of being rejected.
		ret.getParams().setParameter("http.protocol.allow-circular-redirects", true); 
		return ret;
	}

	/**
	 * @return the shared HTTP context
	 */
	public static BasicHttpContext getHTTPContext() {
		return httpContext;
	}

	/**
	 * Builds an HTTP context that uses the HTTP client's cookie store.
	 * 
	 * @return HttpContext
	 */
	private static BasicHttpContext getFabHttpContext() {
		// set native cookie store from prefs
		CookieStoreProxy.setToNativeFromPref();

		BasicHttpContext httpContext = new BasicHttpContext();
		// The context and the client share one cookie store, so cookies received on requests made
		// with this context stay in that store.
		httpContext.setAttribute(ClientContext.COOKIE_STORE, getHTTPClient().getCookieStore());

		return httpContext;
	}

	/**
	 * @param context
	 * @return Application object
	 */
	public static FabApplication getApplication(Context context) {
		// The cast holds only when this class is the declared application class. Otherwise it
		// throws ClassCastException.
		return (FabApplication) context.getApplicationContext();
	}

	/**
	 * @return the App Version
	 */
	public static String getAppVersion() {
		String appVer = APP_VERSION;
		if (TextUtils.isEmpty(appVer) || "0.0".equalsIgnoreCase(appVer)) {
			APP_VERSION = FabEnvironment.BASE_APP_VERSION;
			appVer = FabEnvironment.BASE_APP_VERSION;
		}
		return appVer;
	}

	/**
	 * Sets Device Height, Device Length, Device DPI
	 */
	public static void setDeviceDisplayInfo() {
		DisplayMetrics outMetrics = new DisplayMetrics();

		WindowManager w = (WindowManager) BASE_CONTEXT.getSystemService(Context.WINDOW_SERVICE);
		w.getDefaultDisplay().getMetrics(outMetrics);

		DEVICE_DENSITY_DPI = outMetrics.densityDpi;
		DISPLAY = w.getDefaultDisplay();

		// Width always takes the shorter side and height the longer, whatever the orientation. For
		// example, 1280x720 gives width 720 and height 1280.
		if (DISPLAY.getWidth() < DISPLAY.getHeight()) {
			DEVICE_WIDTH = DISPLAY.getWidth();
			DEVICE_HEIGHT = DISPLAY.getHeight();
		} else {
			DEVICE_WIDTH = DISPLAY.getHeight();
			DEVICE_HEIGHT = DISPLAY.getWidth();
		}

	}

	/**
	 * Tells whether the Device is "Phone" or "Tablet"
	 */
	public static void setDeviceType() {
		// Size buckets are ordered small < normal < large < xlarge, so both large and xlarge count
		// as a tablet.
		IS_TAB = (BASE_CONTEXT.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * @param value
	 * @return int Returns Pixel Value for the given float Dp Value
	 */
	public static int convertDpToPixel(float value) {
		// Scale is dpi/160. At 320 dpi, 10dp becomes 20px, and fractions truncate toward zero, so
		// 0.9 becomes 0. Before setDeviceDisplayInfo runs the density is 0, so every result is 0.
		return (int) (value * (DEVICE_DENSITY_DPI / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * @param value
	 * @return int Returns Pixel Value for the given double Dp Value
	 */
	public static int convertDpToPixel(double value) {
		return (int) (value * (DEVICE_DENSITY_DPI / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * @param pixelValue
	 * @return int Returns Dp Value for the given float px Value
	 */
	public static int convertPixelsToDp(float pixelValue) {
		// At 480 dpi the scale is 3, so 30px becomes 10dp. With a density of 0 the division gives
		// Infinity, so any positive input returns Integer.MAX_VALUE.
		return (int) (pixelValue / (DEVICE_DENSITY_DPI / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * @return the refreshActivityOnRestart
	 */
	public boolean isRefreshActivityOnRestart() {
		return refreshActivityOnRestart;
	}

	/**
	 * @param refreshActivityOnRestart the refreshActivityOnRestart to set
	 */
	public void setRefreshActivityOnRestart(boolean refreshActivityOnRestart) {
		this.refreshActivityOnRestart = refreshActivityOnRestart;
	}

	/**
	 * This function will check the top task and return true if it belongs to another
	 * package, else return false
	 */
	public boolean isApplicationBroughtToBackground() {
		boolean broughtToBackground = false;
		try {
			ActivityManager am = (ActivityManager) BASE_CONTEXT.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the top task is requested. Any exception, such as a SecurityException, makes
			// the method report false.
			List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			if (taskInfo != null && !taskInfo.isEmpty()) {
				ComponentName topActivity = taskInfo.get(0).topActivity;
				broughtToBackground = !topActivity.getPackageName().equals(BASE_CONTEXT.getPackageName());
			}
		} catch(Exception e) {
			broughtToBackground = false;
		}

		return broughtToBackground;
	}

	/**
	 * This method initialises the shared preferences
	 */
	private void onAppInit() {
		/** Initialize Shared Preferences */
		FabSharedPrefs.initializePreferences();
	}

	/**
	 * This method is invoked on low memory condition on all the active application
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
