package com.bridenix.config;

/**
 * The store environment the app talks to: its default domains, app version and request
 * authorization.
 */
public class FabEnvironment {

	/** Version used when the package's versionName is empty or "0.0" */
	public static final String BASE_APP_VERSION = "1.0";

	/**
	 * @return the default store domain, without scheme
	 */
	public static String getDefaultUrl() {
		return "store.example";
	}

	/**
	 * @return the default domain that serves images
	 */
	public static String getDefaultImageDomain() {
		return "static.store.example";
	}

	/**
	 * @return the cookie domain that every store URL contains
	 */
	public static String baseDomain() {
		return "store.example";
	}

	/**
	 * @return the Authorization header value for the base domain; empty, so none is sent
	 */
	public static String reqAuth() {
		return "";
	}
}
