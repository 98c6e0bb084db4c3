/*
 * Keeps one set of session cookies in step across three stores: the shared HTTP client's cookie
 * store, the WebView CookieManager, and a string in FabSharedPrefs that survives restarts. Each
 * public method copies cookies in one direction, and the preference string is the hand-off format
 * between them. That string holds records joined by "<==>", each "name=value;
 * domain=D<@@>name<##>value<##>secure<##>version". Only cookies tied to
 * FabEnvironment.baseDomain() are moved.
 */
package com.bridenix.connection;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.bridenix.config.FabApplication;
import com.bridenix.config.FabEnvironment;
import com.bridenix.config.FabSharedPrefs;
import com.bridenix.config.FabUtils;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class CookieStoreProxy {

	static CookieSyncManager webCookieSyncManager;
	static CookieManager webCookieManager;
	static CookieStore nativeCookieStore;
	private static final String TAG = "FabAndroid";

	static {
		// The three stores are read from FabApplication once, when the class first loads, so they
		// must exist before first use; later changes to those fields are not seen here.
		webCookieSyncManager = FabApplication.webCookieSyncManager;
		webCookieManager = FabApplication.webCookieManager;
		nativeCookieStore = FabApplication.getHTTPClient().getCookieStore();
	}

	CookieStoreProxy() {

	}

	/**
	 * Wipes browser cookies, then rebuilds the native store and the browser from the saved string.
	 * Each record gives a name and value from its four-field tail, with the domain forced to the
	 * base domain and the path to "/". For "sid<##>42<##>false<##>0" the result is cookie sid=42,
	 * not secure, version 0.
	 */
	public static void setToNativeFromPref() {
		clearWebCookies();
		FabSharedPrefs.initializePreferences();
		FabUtils.log(TAG, "setToNativeFromPref");
		String cookieDetailsArray[];
		if (!TextUtils.isEmpty(FabSharedPrefs.getFabCookies())) {
			String cookies[] = FabSharedPrefs.getFabCookies().split("<==>");
			FabUtils.log(TAG, cookies.toString());
			webCookieManager.removeSessionCookie();
			for (String cookie : cookies) {
				if (!TextUtils.isEmpty(cookie)) {
					try {
						FabUtils.log(TAG, "setToNativeFromPref");
						// A record with no "<@@>" makes index 1 throw, and the catch below skips
						// that record.
						cookieDetailsArray = cookie.split("<@@>")[1].split("<##>");
						// A value that itself holds "<##>" gives more than four fields, so the
						// record is dropped; the fourth field must parse as an int.
						if (cookieDetailsArray.length == 4) {
							BasicClientCookie basicClientCookie = new BasicClientCookie(cookieDetailsArray[0], cookieDetailsArray[1]);
							basicClientCookie.setVersion(Integer.parseInt(cookieDetailsArray[3]));
							basicClientCookie.setDomain(FabEnvironment.baseDomain());
							basicClientCookie.setPath("/");
							// Any secure field other than exactly "false" marks the cookie secure.
							basicClientCookie.setSecure(!cookieDetailsArray[2].equals("false"));
							basicClientCookie.setAttribute("version", cookieDetailsArray[3]);
							basicClientCookie.setAttribute("domain", FabEnvironment.baseDomain());
							nativeCookieStore.addCookie(basicClientCookie);
							String cookieString = cookieDetailsArray[0] + "=" + cookieDetailsArray[1];
							webCookieManager.setCookie(FabEnvironment.baseDomain(), cookieString);
						}
					} catch (ArrayIndexOutOfBoundsException exception) {
						// Exception means that the cookie doesn't have
						// the right key or value set. So don't add it.
					}
				}
			}
		}
	}

	/**
	 * Runs only when url is empty or FabUtils.isValidCookieDomain accepts it. An empty native
	 * store leaves the saved string unchanged, while a store with no matching cookies replaces it
	 * with "".
	 */
	public static void setToPrefFromNative(String url) {

		FabUtils.log(TAG, "setToPrefFromNative " + nativeCookieStore.getCookies().size());

		if (TextUtils.isEmpty(url) || FabUtils.isValidCookieDomain(url)) {
			HashMap<String, String> fabCookieHash = new HashMap<String, String>();

			List<Cookie> cookies = nativeCookieStore.getCookies();
			if (!cookies.isEmpty()) {
				// Loop through and only save out our own sessions.
				for (Cookie cookie : cookies) {
					// This is a substring test, so any domain whose text contains the base domain
					// matches.
					if (cookie.getDomain().contains(FabEnvironment.baseDomain())) {
						// Keyed by trimmed name, so two cookies with the same name on different
						// domains or paths collapse into whichever is seen last.
						fabCookieHash.put(cookie.getName().trim(), cookie.getName().trim() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain() + "<@@>" + cookie.getName() + "<##>" + cookie.getValue() + "<##>" + cookie.isSecure() + "<##>"
								+ cookie.getVersion());
					}
				}
				StringBuilder cookieString = new StringBuilder();
				String cookieKey;
				Iterator<String> iter = fabCookieHash.keySet().iterator();
				while (iter.hasNext()) {
					cookieKey = iter.next();
					FabUtils.log(TAG, "setToPrefFromNative " + cookieKey);
					// Every record ends with "<==>"; String.split in the readers drops the
					// trailing empty piece.
					cookieString.append(fabCookieHash.get(cookieKey)).append("<==>");
				}
				FabSharedPrefs.setFabCookies(cookieString.toString());
			}
		}
	}

	/**
	 * Parses the browser's "a=1; b=2" header for the base domain into the native store, then
	 * rewrites the saved string from that header alone. Every browser record is saved with secure
	 * false and version 0.
	 */
	public static void setFromBrowserToNativeAndPref() {
		FabUtils.log(TAG, "setFromBrowserToNativeAndPref");
		String cookieString = webCookieManager.getCookie(FabEnvironment.baseDomain());

		HashMap<String, String> cookieMap = new HashMap<String, String>();

		try {
			String[] cookieArray = null;

			// The browser may not have created any cookie yet, so the string can be null.
			if (!TextUtils.isEmpty(cookieString)) {
				cookieArray = cookieString.split("[;]");
			}

			String[] tempArray;

			if (cookieArray != null && cookieArray.length > 0) {
				// Add to our native store so future sessions work.
				for (String cookie : cookieArray) {

					FabUtils.log(TAG, "Cookie " + cookie.split("[=]")[0].trim());
					// The value is the text after the first "=", so "t=ab=c" gives "ab=c".
					tempArray = cookie.split("[=]", 2);

					// Pieces with no "=" are skipped.
					if (tempArray != null && tempArray.length > 1) {
						BasicClientCookie c = new BasicClientCookie(tempArray[0].trim(), tempArray[1].trim());
						c.setDomain(FabEnvironment.baseDomain());
						nativeCookieStore.addCookie(c);
						// The name is trimmed but tempArray[1] goes into the record untrimmed.
						cookieMap.put(tempArray[0].trim(), cookie.trim() + "; domain=" + FabEnvironment.baseDomain() + "<@@>" + tempArray[0].trim() + "<##>" + tempArray[1] + "<##>false<##>0");
					}
				}

				StringBuilder stringBuilder = new StringBuilder();

				try {
					for (String key : cookieMap.keySet()) {
						FabUtils.log(TAG, "CK " + key);
						stringBuilder.append(cookieMap.get(key)).append("<==>");
					}
				} catch (ConcurrentModificationException e) {

				}
				FabSharedPrefs.setFabCookies(stringBuilder.toString());
			}
		} catch (ConcurrentModificationException e) {

		}
	}

	/**
	 * Each record is cut before "<@@>" and then before its first ";", leaving "name=value" for the
	 * browser. sync then writes the cookies to storage.
	 */
	public static void setToBrowserFromPrefs() {
		clearWebCookies();
		String cookies[] = FabSharedPrefs.getFabCookies().split("<==>");
		try {
			FabUtils.log(TAG, "setCookiesToBrowserFromPrefs");
			for (String cookieString : cookies) {
				webCookieManager.setCookie(FabEnvironment.baseDomain(), cookieString.split("<@@>")[0].split(";")[0]);
			}
			sync();
		} catch (ConcurrentModificationException e) {
		}
	}

	/**
	 * Unlike clearWebCookies, this also empties the native store and the saved preferences.
	 */
	public static void clearAllCookies() {
		FabUtils.log(TAG, "clearAllCookies");
		FabSharedPrefs.clearFabCookies();
		nativeCookieStore.clear();
		webCookieManager.removeAllCookie();
		sync();
	}

	public static void clearWebCookies() {
		FabUtils.log(TAG, "clearWebCookies");
		webCookieManager.removeAllCookie();
		sync();
	}

	private static void sync() {
		webCookieSyncManager.sync();
	}

	/**
	 * Logs only when the browser holds no cookies for the base domain.
	 */
	public static void logBrowserCookies() {
		String cookies = webCookieManager.getCookie(FabEnvironment.baseDomain());
		if (TextUtils.isEmpty(cookies)) {
			FabUtils.log(TAG, "cookies null!");
		}
	}

}
