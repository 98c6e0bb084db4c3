/*
 * Exercises the preference helpers one group at a time: user data saved as JSON and deleted, store
 * settings that also update fields on the application, the two cookie keys read back as one
 * string, and flags, counters, time stamps and typed global values. Each write is read straight
 * back through the matching getter, and defaults are checked before any write.
 */
package com.bridenix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridenix.FabTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FabSharedPrefsTest extends FabTestBase {

	@Test
	public void userDataIsSavedReadAndDeleted() throws Exception {
		// fb_id 12345678901 is beyond the int range, so getUserFbId must hand it back as a long.
		FabSharedPrefs.saveUserData(new JSONObject("{\"id\":7,\"fb_id\":12345678901,\"username\":\"ann\",\"email\":\"ann@store.example\"}"));
		JSONObject user = FabSharedPrefs.getUserData();
		assertEquals(7, user.getInt("id"));
		assertEquals("ann", user.getString("username"));
		assertEquals("ann@store.example", user.getString("email"));
		assertEquals(12345678901L, FabSharedPrefs.getUserFbId());

		// A non-numeric id is saved here, yet getUserId still gives the earlier 7 while the
		// username changes to bob.
		FabSharedPrefs.saveUserData(new JSONObject("{\"id\":\"seven\",\"username\":\"bob\"}"));
		assertEquals(7, FabSharedPrefs.getUserId());
		assertEquals("bob", FabSharedPrefs.getUserName());

		// After deletion the getters return zero and empty strings rather than missing keys.
		FabSharedPrefs.deleteUserData();
		user = FabSharedPrefs.getUserData();
		assertEquals(0, user.getInt("id"));
		assertEquals("", user.getString("username"));
		assertEquals("", user.getString("email"));
		assertEquals(0, FabSharedPrefs.getUserFbId());
	}

	@Test
	public void storeSettingsAndCookiesAreKept() {
		// Before any setter runs, these are the defaults from startup.
		assertEquals("store.example", FabSharedPrefs.getStoreUrl());
		assertEquals("http://", FabSharedPrefs.getStoreScheme());
		assertEquals(FabEnvironment.getDefaultImageDomain(), FabSharedPrefs.getImageDomain());

		FabSharedPrefs.setStoreUrl("shop.store.example");
		FabSharedPrefs.setStoreScheme("https://");
		FabSharedPrefs.setImageDomain("images.store.example");
		// Each setter also updates the matching field on the application, and both are checked.
		FabApplication app = (FabApplication) RuntimeEnvironment.getApplication();
		assertEquals("shop.store.example", FabSharedPrefs.getStoreUrl());
		assertEquals("shop.store.example", app.storeUrl);
		assertEquals("https://", FabSharedPrefs.getStoreScheme());
		assertEquals("https://", app.storeScheme);
		assertEquals("images.store.example", FabSharedPrefs.getImageDomain());
		assertEquals("images.store.example", app.imageDomain);

		// A session value is written straight into preferences, and setFabCookies then resets it,
		// so only "a=1; " comes back.
		FabApplication.FAB_PREF.edit().putString("fabSessionCookies", "s=2").commit();
		FabSharedPrefs.setFabCookies("a=1; ");
		assertEquals("a=1; ", FabSharedPrefs.getFabCookies());
		// Once the session key holds "s=2" again, the two keys are joined, giving "a=1; s=2".
		FabApplication.FAB_PREF.edit().putString("fabSessionCookies", "s=2").commit();
		assertEquals("a=1; s=2", FabSharedPrefs.getFabCookies());
		FabSharedPrefs.clearFabCookies();
		assertEquals("", FabSharedPrefs.getFabCookies());
	}

	@Test
	public void flagsCountersTimeStampsAndTypedGlobalValues() {
		// Guest notifications start out set to true.
		assertTrue(FabSharedPrefs.isGuestUserNotificationsSet());
		FabSharedPrefs.setTokenSentToServer(true);
		FabSharedPrefs.setNotificationCount(3);
		FabSharedPrefs.setEnableTimelineAfter(1700000000000L);
		FabSharedPrefs.setGuestUserNotifications(false);
		assertTrue(FabSharedPrefs.isTokenSentToServer());
		assertEquals(3, FabSharedPrefs.getNotificationCount());
		assertEquals(1700000000000L, FabSharedPrefs.getEnableTimelineAfter());
		assertEquals(false, FabSharedPrefs.isGuestUserNotificationsSet());

		// Each value is paired by index with a default of the same type: String, Integer, Boolean,
		// Long and Float.
		Object[] values = { "v2", 5, true, 5L, 1.5f };
		Object[] defaults = { "", 0, false, 0L, 0f };
		for (int i = 0; i < values.length; i++) {
			FabSharedPrefs.setGlobalDataValue("key" + i, values[i]);
			assertEquals(values[i], FabSharedPrefs.getGlobalDataValue("key" + i, defaults[i]));
		}
		// A double is not among those five types; reading it with a String default gives back
		// "none".
		FabSharedPrefs.setGlobalDataValue(FabSharedPrefs.VERSION_STORE, 2.5d);
		assertEquals("none", FabSharedPrefs.getGlobalDataValue(FabSharedPrefs.VERSION_STORE, "none"));
		// A null default returns null even though key0 holds "v2".
		assertEquals(null, FabSharedPrefs.getGlobalDataValue("key0", null));
	}
}
