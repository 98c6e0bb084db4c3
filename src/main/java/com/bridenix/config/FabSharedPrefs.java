/*
 * Keeps the app's persisted settings and user data in one Android SharedPreferences file, reached
 * through static getters and setters. initializePreferences opens the file once, caches it in
 * FabApplication.FAB_PREF, and points the static preferences field at it. Some methods call it
 * first; others only read the field and quietly return a default or write nothing while it is
 * still null. Each setter commits synchronously on the calling thread. The store URL, scheme and
 * image domain setters also copy their value onto the application object, so the in-memory and
 * stored copies match.
 */
package com.bridenix.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridenix.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FabSharedPrefs {
    /**
     * Name of the preferences file, read from the app_name string resource, so changing that
     * resource makes the app open a different, empty file.
     */
    private static String sharedPrefsName;
    /**
     * Each constant is the literal key under which a value sits in the stored file; renaming a
     * value strands data already saved under the old key.
     */
    private static final String PREFERENCE_APP_VERSION = "app version";
    private static final String PREFERENCE_USER_ID = "user id";
    private static final String PREFERENCE_USER_NAME = "user name";
    private static final String PREFERENCE_USER_EMAIL = "email";
    private static final String PREFERENCE_USER_NEXT_URL = "next url";
    private static final String NEXT_SALE_TS = "nextSaleTs";
    private static final String NOTIFICATION_VERSION = "notificationVersion";
    private static final String SEND_SALE_NOTIFICATION = "sendSaleNotification";
    private static final String SALE_NOTIFICATION_URL = "saleNotificationUrl";
    private static final String SALE_NOTIFICATION_NAME = "saleNotificationName";
    private static final String STORE_VERSION = "storeVersion";
    private static final String PREFERENCE_EXTERNAL_PTV = "ptv";
    public static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
    private static final String PREFERENCE_FB_CONNECT = "has_fb_connect";
    private static final String CART_COUNT = "cart_count";
    private static final String ENABLE_TIMELINE_AFTER = "enableTimeleAfter";
    private static final String IS_APP_INSTALL = "isAppInstall";
    private static final String NOTIFICATION_COUNT = "notificationcount";
    private static final String PREFERENCE_SELECTED_LIVE_TAB = "selected live tab";
    public static final String APP_TRACKER = "app_tracker";
    public static final String GA_DISPATCH_INTERVAL = "ga_dispatch_interval";
    public static final String GA_DRY_RUN = "ga_dry_run";
    public static final String GA_LOG_LEVEL = "ga_log_level";
    public static final String GA_OPT_OUT = "ga_opt_out";
    /**
     * Holds the five version keys added by the static block below; it is public and mutable, so
     * other code can change its contents.
     */
    public static final ArrayList<String> globalDataKeys = new ArrayList<String>();
    /**
     * Reassigned from FabApplication.BASE_CONTEXT on every initializePreferences call, including
     * when that context is null.
     */
    public static Context appContext;
    public static final String PREFERENCE_LOCAL_NAV_MENU_VERSION = "local nav menu version";
    public static final String PREFERENCE_CURRENT_NAV_MENU_VERSION = "current nav menu version";
    private static final String PREFERENCE_SELECTED_CURRENCY = "selected currency";
    private static final String PREFERENCE_DEVICE_STORE = "default store type";
    public static final String PREFERENCE_DEFAULT_HOME = "default home";
    private static final String PREFERENCE_STORE_NAME = "store name";
    private static final String PREFERENCE_STORE_URL = "store url";
    private static final String PREFERENCE_STORE_SCHEME = "store scheme";
    public static final String PREFERENCE_DELETE_CACHE = "delete bitmap cache migration";
    private static final String PREFERENCE_USER_FB_ID = "user fb id";
    public static final String DO_DISABLE_PREFETCH = "disable prefetch";
    public static final String IS_RATED = "is_rated";
    public static final String RATE_INTERVAL = "rate_interval";
    public static final String VERSION_STORE = "store_data_version";
    public static final String VERSION_IMAGE = "image_dimensions_data_version";
    public static final String VERSION_MENU = "menu_data_version";
    public static final String VERSION_NAV_BAR = "nav_bar_data_version";
    public static final String VERSION_LAYOUT = "layouts_data_version";
    public static final String VERSION_ADV = "adv";
    public static final String VERSION_ADV_LOCAL = "asset_adv";
    public static final String SKIP_S3 = "skip_s3";
    private static final String FAB_MENU_GROUP_OPEN_STATES = "fab menu group states";
    private static final String NEXT_RATE_TS = "next_rate_timestamp";
    public static final String PREFERENCES_EULA = "eula";
    private static final String PREFERENCE_STORE_ANALYTICS_ID = "google analytics id";
    private static final String IS_STORE_INFO_FETCHED = "isStoreDataInDb";
    private static final String IS_SDCARD_ALARM_SET = "IsSdCardAlarmSet";
    private static final String PREFERENCE_SELECTED_PROFILE_TAB = "selected profile tab";
    private static final String SENT_TOKEN_TO_SERVER = "sent token";
    private static final String SELECTED_LANGUAGE = "selectedlanguage";
    private static final String PREFERENCE_STORE_FBKEY = "store fbkey";
    private static final String PREFERENCE_STORE_PINTERESTKEY = "store pinterestkey";
    private static final String GUEST_USER_NOTIFICATIONS = "guestUserNotifications";
    private static final String PREFERENCE_STORE_IMAGE_DOMAIN = "image domain";
    private static final String PREFERENCE_LAST_SEARCH_QUERY = "last searched query";
    private static final String NEXT_DEVICE_DETAILS_TS = "nextDeviceDetailsTs";
    private static final String IS_GCM_REGISTERED_ON_SERVER = "is_gcm_registered_on_server";
    private static final String FAB_SESSION_COOKIES = "fabSessionCookies";
    private static final String FAB_COOKIES = "fabCookies";
    private static final String FAB_USER_STATE = "fabUserState";
    private static final String RESERVED_TS = "reserved_timestamp";
    private static final String IS_APP_UPGRADE = "is_app_upgrade";

    static {
        // Fills globalDataKeys once at class load, in the order store, image, menu, nav bar,
        // layout.
        globalDataKeys.add(VERSION_STORE);
        globalDataKeys.add(VERSION_IMAGE);
        globalDataKeys.add(VERSION_MENU);
        globalDataKeys.add(VERSION_NAV_BAR);
        globalDataKeys.add(VERSION_LAYOUT);
    }

    /**
     * Preferences are initialized only if FabApplication base context is not null.
     */
    private static SharedPreferences preferences;

    /**
     * Safe to call repeatedly: only the first call with a non-null base context opens the file,
     * and later calls reuse the cached FabApplication.FAB_PREF. When the base context is null, the
     * preferences field keeps whatever it held before, which may be null. That makes every
     * caller's null check the only guard.
     */
    public static void initializePreferences() {
        appContext = FabApplication.BASE_CONTEXT;
        if(appContext != null) {
            sharedPrefsName = appContext.getResources().getString(R.string.app_name);
            if (FabApplication.FAB_PREF == null) {
                // MODE_PRIVATE keeps the file readable only by this app's user id.
                FabApplication.FAB_PREF = appContext.getSharedPreferences(
                        sharedPrefsName, Context.MODE_PRIVATE);
            }
            preferences = FabApplication.FAB_PREF;
        }
    }

    /**
     * Stores a value under any key, picking the typed put from the value's runtime class. For
     * example, passing Integer 3 stores an int and Long 3L stores a long. Null or any other class,
     * such as Double, matches no branch, so the commit writes nothing.
     */
    public static void setGlobalDataValue(String key,Object value) {
        initializePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(value instanceof String){
                editor.putString(key, (String)value);
            }else if(value instanceof Integer){
                editor.putInt(key, (Integer)value);
            }else if(value instanceof Boolean){
                editor.putBoolean(key, (Boolean)value);
            }else if(value instanceof Long){
                editor.putLong(key, (Long)value);
            }else if(value instanceof Float){
                editor.putFloat(key, (Float)value);
            }
            editor.commit();
        }
    }

    /**
     * The default value's runtime class decides which typed getter runs, so it must match the type
     * the key was stored with. For a key saved as a Long, passing the Integer 0 selects getInt,
     * which throws ClassCastException. A null or unsupported default is returned unchanged without
     * reading the file.
     */
    public static Object getGlobalDataValue(String key,Object defaultValue) {
        Object obj = defaultValue;
        initializePreferences();
        if (preferences != null) {
            if(defaultValue instanceof String){
                obj = preferences.getString(key,(String)defaultValue);
            }else if(defaultValue instanceof Integer){
                obj = preferences.getInt(key,(Integer)defaultValue);
            }else if(defaultValue instanceof Boolean){
                obj = preferences.getBoolean(key,(Boolean)defaultValue);
            }else if(defaultValue instanceof Long){
                obj = preferences.getLong(key,(Long)defaultValue);
            }else if(defaultValue instanceof Float){
                obj = preferences.getFloat(key,(Float)defaultValue);
            }
        }
        return obj;
    }

    /**
     * Empty string when nothing is stored or the preferences could not be opened.
     */
    public static String getAppVersion() {
        initializePreferences();
        return preferences != null ? preferences.getString(PREFERENCE_APP_VERSION,
                "") : "";
    }

    public static void setAppVersion(String ver) {
        initializePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCE_APP_VERSION, ver);
            editor.commit();
        }
    }

    /**
     * Calls edit() without a null check, so it assumes initializePreferences found a base context.
     * Each field is read in its own try block, so a missing or mistyped JSON field skips only that
     * key and leaves its earlier stored value in place. For example, {"id":5,"email":"a"} updates
     * the id and email but leaves name and the fb id as they were. All puts land in one commit.
     */
    public static void saveUserData(JSONObject userInfo) {
        initializePreferences();
        SharedPreferences.Editor editor = preferences.edit();
        int id = 0;
        try {
            id = userInfo.getInt("id");
            editor.putInt(PREFERENCE_USER_ID, id);
        } catch (Exception e) {
        }
        long fb_id = 0;
        try {
            // getLong also accepts a numeric string or an int value, as org.json converts them.
            fb_id = userInfo.getLong("fb_id");
            editor.putLong(PREFERENCE_USER_FB_ID, fb_id);
        } catch (Exception e) {
        }
        String name = null;
        try {
            name = userInfo.getString("username");
            editor.putString(PREFERENCE_USER_NAME, name);
        } catch (Exception e) {
        }
        String email = null;
        try {
            email = userInfo.getString("email");
            editor.putString(PREFERENCE_USER_EMAIL, email);
        } catch (Exception e) {
        }
        editor.commit();
    }

    /**
     * Builds a fresh JSON object with id, username and email, defaulting to 0, "" and "". The fb
     * id is not included even though saveUserData stores it. Like saveUserData, it uses the
     * preferences field without a null check.
     */
    public static JSONObject getUserData() {
        JSONObject user = new JSONObject();
        initializePreferences();
        try {
            // the user id is stored as an int by saveUserData
            user.put("id", preferences.getInt(PREFERENCE_USER_ID, 0));
        } catch (JSONException e) {
        }
        try {
            user.put("username", preferences.getString(PREFERENCE_USER_NAME, ""));
        } catch (JSONException e) {
        }
        try {
            user.put("email", preferences.getString(PREFERENCE_USER_EMAIL, ""));
        } catch (JSONException e) {
        }
        return user;
    }

    public static String getUserName() {
        initializePreferences();
        return preferences != null ? preferences.getString(PREFERENCE_USER_NAME,
                "") : "";
    }

    /**
     * Reads the id as an int, matching saveUserData's putInt; reading it as a long would throw.
     */
    public static int getUserId() {
        initializePreferences();
        return preferences != null ? preferences.getInt(PREFERENCE_USER_ID, 0)
                : 0;
    }

    public static long getUserFbId() {
        initializePreferences();
        return preferences != null ? preferences.getLong(PREFERENCE_USER_FB_ID,
                0) : 0;
    }

    public static void setUserFbId(long userFbId) {
        initializePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(PREFERENCE_USER_FB_ID, userFbId);
            editor.commit();
        }
    }


    public static void setUserName(String userName) {
        initializePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCE_USER_NAME, userName);
            editor.commit();
        }
    }

    public static String getUserEmail() {
        initializePreferences();
        return preferences != null ? preferences.getString(
                PREFERENCE_USER_EMAIL, "") : "";
    }

    /**
     * Removes ten keys in one commit: the user id, fb id, name, email, next URL, both selected
     * tabs, notification version, timeline time and last search query. Cookies, user state, store
     * settings and app flags survive it, so clearing cookies is a separate call.
     */
    public static void deleteUserData() {
        initializePreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREFERENCE_USER_ID);
        editor.remove(PREFERENCE_USER_FB_ID);
        editor.remove(PREFERENCE_USER_NAME);
        editor.remove(PREFERENCE_USER_EMAIL);
        editor.remove(PREFERENCE_USER_NEXT_URL);
        editor.remove(PREFERENCE_SELECTED_LIVE_TAB);
        editor.remove(PREFERENCE_SELECTED_PROFILE_TAB);
        editor.remove(NOTIFICATION_VERSION);
        editor.remove(ENABLE_TIMELINE_AFTER);
        editor.remove(PREFERENCE_LAST_SEARCH_QUERY);
        editor.commit();
    }


    /**
     * This and the setters below do not call initializePreferences, so they write nothing until
     * some earlier call has opened the preferences.
     */
    public static void setEmptyCacheOnMigration(boolean emptyCache) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREFERENCE_DELETE_CACHE, emptyCache);
            editor.commit();
        }
    }

    /**
     * Passes its own false as the default, so the flag is false both when unset and when
     * preferences are not open.
     */
    public static boolean getEmptyCacheOnMigration() {
        boolean clearCache = false;
        if (preferences != null) {
            clearCache = preferences.getBoolean(PREFERENCE_DELETE_CACHE,
                    clearCache);
        }
        return clearCache;
    }

    public static void doDisablePreFetch(boolean disablePreFetch) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(DO_DISABLE_PREFETCH, disablePreFetch);
            editor.commit();
        }
    }

    public static boolean isPreFetchDisabled() {
        boolean doDisablePreFetch = false;
        if (preferences != null) {
            doDisablePreFetch = preferences.getBoolean(DO_DISABLE_PREFETCH,
                    doDisablePreFetch);
        }
        return doDisablePreFetch;
    }

    public static void setDefaultStore(String str) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCE_DEVICE_STORE, str);
            editor.commit();
        }
    }

    /**
     * Falls back to "us" both when the key is missing and when preferences are not open.
     */
    public static String getDefaultStore() {
        return preferences != null ? preferences.getString(
                PREFERENCE_DEVICE_STORE, "us") : "us";
    }


    /**
     * The assignment on the application object runs only inside the null check, so when
     * preferences are not open neither copy changes.
     */
    public static void setImageDomain(String imageUrl) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCE_STORE_IMAGE_DOMAIN, imageUrl);
            editor.commit();
            FabApplication.getApplication(FabApplication.BASE_CONTEXT).imageDomain = imageUrl;
        }
    }

    /**
     * Falls back to FabEnvironment.getDefaultImageDomain() in both the missing-key and not-open
     * cases.
     */
    public static String getImageDomain() {
        return preferences != null ? preferences.getString(
                PREFERENCE_STORE_IMAGE_DOMAIN, FabEnvironment.getDefaultImageDomain()) : FabEnvironment.getDefaultImageDomain();
    }

    public static void setStoreType(String str) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCE_STORE_NAME, str);
            editor.commit();
        }
    }

    /**
     * Reads the same "us" default as getDefaultStore but from a different key, so the two can
     * differ.
     */
    public static String getStoreType() {
        return preferences != null ? preferences.getString(
                PREFERENCE_STORE_NAME, "us") : "us";
    }


    /**
     * Persists the URL and then mirrors it into the application object's storeUrl field.
     */
    public static void setStoreUrl(String url) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCE_STORE_URL, url);
            editor.commit();
            FabApplication.getApplication(FabApplication.BASE_CONTEXT).storeUrl = url;
        }
    }

    /**
     * The default comes from FabEnvironment.getDefaultUrl() whether the key is absent or
     * preferences are not open.
     */
    public static String getStoreUrl() {
        return preferences != null ? preferences.getString(
                PREFERENCE_STORE_URL, FabEnvironment.getDefaultUrl()) : FabEnvironment.getDefaultUrl();
    }


    /**
     * Persists the scheme and copies it to the application object's storeScheme field, the same
     * way setStoreUrl does.
     */
    public static void setStoreScheme(String scheme) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCE_STORE_SCHEME, scheme);
            editor.commit();
            FabApplication.getApplication(FabApplication.BASE_CONTEXT).storeScheme = scheme;
        }
    }

    public static String getStoreScheme() {
        return preferences != null ? preferences.getString(
                PREFERENCE_STORE_SCHEME, "http://") : "http://";
    }

    public static void setTokenSentToServer(boolean sentTokenToServer) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(SENT_TOKEN_TO_SERVER, sentTokenToServer);
            editor.commit();
        }
    }

    public static boolean isTokenSentToServer() {
        return preferences != null ? preferences.getBoolean(SENT_TOKEN_TO_SERVER, false) : false;
    }

    /**
     * Storing new cookies also resets the session cookie entry to "", so any session cookies kept
     * before are dropped in the same commit.
     */
    public static void setFabCookies(String fabCookies) {
        initializePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(FAB_COOKIES, fabCookies);
            editor.putString(FAB_SESSION_COOKIES, "");
            editor.commit();
        }
    }

    /**
     * Returns the two stored strings joined with no separator. For example, "a=1;" with a session
     * entry "b=2;" gives "a=1;b=2;", and after setFabCookies("a=1;") gives just "a=1;". Any
     * separator must therefore already be inside the stored values.
     */
    public static String getFabCookies() {
        initializePreferences();
        return preferences != null ? preferences.getString(FAB_COOKIES, "") + preferences.getString(FAB_SESSION_COOKIES, "") : "";
    }

    /**
     * Removes both cookie keys, so getFabCookies then returns "" + "" = "".
     */
    public static void clearFabCookies() {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(FAB_COOKIES);
            editor.remove(FAB_SESSION_COOKIES);
            editor.commit();
        }
    }

    public static void setSaleNotification(boolean isSaleNotification) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(SEND_SALE_NOTIFICATION, isSaleNotification);
            editor.commit();
        }
    }

    /**
     * The two fallbacks differ. With preferences open and the key unset, it returns true. With
     * preferences not open, it returns false.
     */
    public static boolean isGuestUserNotificationsSet() {
        return preferences != null ? preferences.getBoolean(GUEST_USER_NOTIFICATIONS, true) : false;
    }

    /**
     * Unlike setSaleNotification, it calls initializePreferences first, so it persists even when
     * no earlier call opened the file.
     */
    public static void setGuestUserNotifications(boolean isSet) {
        initializePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(GUEST_USER_NOTIFICATIONS, isSet);
            editor.commit();
        }
    }


    public static boolean getSaleNotification() {
        if (preferences != null) {
            return preferences.getBoolean(SEND_SALE_NOTIFICATION, false);
        }
        return false;
    }


    public static void setSaleNotificationUrl(String url) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(SALE_NOTIFICATION_URL, url);
            editor.commit();
        }
    }

    public static String getSaleNotificationUrl() {
        return preferences != null ? preferences.getString(SALE_NOTIFICATION_URL, "") : "";
    }

    public static void setSaleNotificationName(String name) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(SALE_NOTIFICATION_NAME, name);
            editor.commit();
        }
    }

    public static String getSaleNotificationName() {
        return preferences != null ? preferences.getString(SALE_NOTIFICATION_NAME, "") : "";
    }

    /**
     * Stores whatever count is given, with no range check. getNotificationCount returns 0 when
     * unset.
     */
    public static void setNotificationCount(int count) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(NOTIFICATION_COUNT, count);
            editor.commit();
        }
    }

    public static int getNotificationCount() {
        return preferences != null ? preferences.getInt(NOTIFICATION_COUNT, 0) : 0;
    }


    /**
     * Only records the flag; the caller decides when store data counts as fetched.
     */
    public static void setStoreFetched(boolean isStoreDataFetched) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(IS_STORE_INFO_FETCHED, isStoreDataFetched);
            editor.commit();
        }
    }

    public static boolean isStoreDataFetched() {
        return preferences != null ? preferences.getBoolean(IS_STORE_INFO_FETCHED, false) : false;
    }

    public static void setSdCardAlarmSet(boolean isSdCardAlarmSet) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(IS_SDCARD_ALARM_SET, isSdCardAlarmSet);
            editor.commit();
        }
    }

    public static boolean isSdCardAlarmSet() {
        return preferences != null ? preferences.getBoolean(IS_SDCARD_ALARM_SET, false) : false;
    }

    /**
     * Takes a time in milliseconds. deleteUserData removes this key, after which
     * getEnableTimelineAfter returns 0.
     */
    public static void setEnableTimelineAfter(long timeInMilliseconds) {
        initializePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(ENABLE_TIMELINE_AFTER, timeInMilliseconds);
            editor.commit();
        }
    }

    /**
     * Reads without calling initializePreferences, so it returns 0 until some other call has
     * opened the preferences.
     */
    public static long getEnableTimelineAfter() {
        return preferences != null ? preferences.getLong(ENABLE_TIMELINE_AFTER, 0) : 0;
    }

    /**
     * deleteUserData clears this version, so it reads back as 0 after the user data is removed.
     */
    public static void setNotificationVersion(int version) {
        initializePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(NOTIFICATION_VERSION, version);
            editor.commit();
        }
    }

    public static int getNotificationVersion() {
        return preferences != null ? preferences.getInt(NOTIFICATION_VERSION, 0) : 0;
    }

    public static void setStoreVersion(int version) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(STORE_VERSION, version);
            editor.commit();
        }
    }

    public static int getStoreVersion() {
        return preferences != null ? preferences.getInt(STORE_VERSION, 0) : 0;
    }

    /**
     * Defaults to 0 when unset. Unlike the user id and name, deleteUserData does not remove this
     * key.
     */
    public static int getUserState() {
        return preferences != null ? preferences.getInt(FAB_USER_STATE, 0) : 0;
    }

    /**
     * Opens the preferences itself before writing, unlike setStoreVersion above.
     */
    public static void setUserState(int userState) {
        initializePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(FAB_USER_STATE, userState);
            editor.commit();
        }
    }

    public static void setGCMRegisteredOnServer(boolean isRegistered) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(IS_GCM_REGISTERED_ON_SERVER, isRegistered);
            editor.commit();
        }
    }

    public static boolean isGCMRegisteredOnServer() {
        return preferences != null ? preferences.getBoolean(IS_GCM_REGISTERED_ON_SERVER, false) : false;
    }

    /**
     * Returns 0 when never set, so a caller comparing it against the current time sees it as
     * already due.
     */
    public static long getNextDeviceDetailsTs() {
        initializePreferences();
        return preferences != null ? preferences.getLong(NEXT_DEVICE_DETAILS_TS, 0) : 0;
    }

    /**
     * Does not open the preferences itself, so it writes nothing unless getNextDeviceDetailsTs or
     * another call ran first.
     */
    public static void setNextDeviceDetailsTs(long ts) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(NEXT_DEVICE_DETAILS_TS, ts);
            editor.commit();
        }
    }

    /**
     * Calls initializePreferences first and defaults to false, so it never reports an upgrade
     * before setIsAppUpgrade(true) has been committed.
     */
    public static boolean getIsAppUpgrade() {
        initializePreferences();
        return preferences != null ? preferences.getBoolean(IS_APP_UPGRADE, false) : false;
    }

    public static void setIsAppUpgrade(boolean isAppUpgrade) {
        initializePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(IS_APP_UPGRADE, isAppUpgrade);
            editor.commit();
        }
    }
}
