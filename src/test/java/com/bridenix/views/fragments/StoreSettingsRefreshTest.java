/*
 * Checks how the fragment's FetchDetailsTask refreshes the saved store from the stores answer. A
 * store domain that differs from the saved one replaces it in shared preferences and in the
 * application, and the WebView loads the new origin. No server, a truncated answer or one without
 * store data leaves the saved store and the loaded page unchanged.
 */
package com.bridenix.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.bridenix.start.Host.fragment;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridenix.FabTestBase;
import com.bridenix.config.FabApplication;
import com.bridenix.config.FabSharedPrefs;
import com.bridenix.start.Host;
import com.bridenix.views.activities.HomeActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StoreSettingsRefreshTest extends FabTestBase {

	@Test
	public void storeFromTheServerThatDiffersIsSavedAndLoaded() throws Exception {
		startStoreServer();
		FabSharedPrefs.setStoreUrl("old.store.example");
		HomeActivity home = Host.launch(Host.launcherIntent()).get();
		// The fetch starts on launch and completes asynchronously, so the test polls up to 10
		// seconds for the saved domain to change.
		assertTrue(Host.settle(() -> "store.example".equals(FabSharedPrefs.getStoreUrl()), 10000));
		assertEquals("http://", FabSharedPrefs.getStoreScheme());
		assertEquals("store.example", FabApplication.getApplication(home).storeUrl);
		assertEquals("http://store.example", shadowOf(fragment(home).mWebview).getLastLoadedUrl());
	}

	@Test
	public void missingOrMalformedAnswerKeepsTheStore() throws Exception {
		FabSharedPrefs.setStoreUrl("old.store.example");
		HomeActivity home = Host.launch(Host.launcherIntent()).get();
		WebviewFragment fragment = fragment(home);
		// null starts no server for the first pass; the other two answers are truncated JSON and a
		// store_data without data.
		for (File answer : new File[] { null, storesJson("{\"store_data\": {"), storesJson("{\"store_data\": {}}") }) {
			if (answer != null) {
				startStoreServer(answer);
			}
			// FetchDetailsTask is an inner class, hence fragment.new. get waits up to 10 seconds
			// for the task, and idling the main looper then runs any work it posted before the
			// checks.
			fragment.new FetchDetailsTask().execute().get(10, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("old.store.example", FabSharedPrefs.getStoreUrl());
			assertEquals("http://old.store.example", shadowOf(fragment.mWebview).getLastLoadedUrl());
		}
	}
}
