package com.bridenix.config;

import android.net.Uri;
import android.util.Log;

import com.bridenix.views.fragments.WebviewFragment;

/**
 * Small helpers shared by the app: logging, URLs, cookie domains and device values.
 */
public class FabUtils {

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	/**
	 * @return true when the URL's host lies in the store's cookie domain
	 */
	public static boolean isValidCookieDomain(String url) {
		return isHostInDomain(Uri.parse(url).getHost(), FabEnvironment.baseDomain());
	}

	/**
	 * @return true when the host is the domain itself or one of its subdomains
	 */
	public static boolean isHostInDomain(String host, String domain) {
		return host != null && ("." + host).endsWith("." + domain);
	}

	/**
	 * @return the screen density in dpi, as sent in the "d" post parameter
	 */
	public static String getDeviceDensity() {
		return String.valueOf(FabApplication.DEVICE_DENSITY_DPI);
	}

	public static int booleanToInt(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * Trims the URL and folds repeated slashes, except the pair after a scheme's colon.
	 */
	public static String sanitizeUrl(String url) {
		return url.trim().replaceAll("(?<!:)/{2,}", "/");
	}

	public static boolean checkInternetConnection() {
		return WebviewFragment.isInternetAvailable(FabApplication.BASE_CONTEXT);
	}

	/**
	 * @return the path on the stored store scheme and URL when relative, else the path itself
	 */
	public static String requestPostUrl(boolean relative, String path) {
		return relative ? FabSharedPrefs.getStoreScheme() + FabSharedPrefs.getStoreUrl() + path : path;
	}
}
