/*
 * Exercises ExecuteRequestAsyncTask against a local StoreServer: GET with query parameters,
 * form-encoded POST, JSON POST, https URLs and three failure paths. Each request goes through run,
 * which installs a listener, starts the task and waits until the object callback fires. Every
 * assertion therefore sees a finished request and what the server recorded for it.
 */
package com.bridenix.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.bridenix.FabTestBase;
import com.bridenix.listener.TaskCompleteListener;
import com.bridenix.start.Host;
import com.bridenix.stubs.StoreServer;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ExecuteRequestAsyncTaskTest extends FabTestBase {

	/**
	 * The registration endpoint, used as the plain http target; a successful form post makes the
	 * server store the device token under its device id.
	 */
	private static final String REGISTER = "http://store.example/mobileV4/register-device-token/";

	/**
	 * Pairs alternating arguments as key then value. An odd count would throw
	 * ArrayIndexOutOfBoundsException on the last key, and every call here passes pairs.
	 */
	private static HashMap<String, String> map(String... keysAndValues) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** Runs the task and returns what its listener got. */
	private static Object run(ExecuteRequestAsyncTask task, String url) throws Exception {
		// Atomics let the callback hand its flag and result to the polling wait whichever thread
		// it runs on.
		AtomicBoolean done = new AtomicBoolean();
		AtomicReference<Object> result = new AtomicReference<Object>();
		task.setTaskCompleteListener(new TaskCompleteListener() {
			@Override
			public void onTaskComplete(Object object) {
				result.set(object);
				done.set(true);
			}

			@Override
			public void onTaskComplete(String text) {
			}
		});
		task.executeTask(url);
		// Fails the test if the callback has not fired within 10 seconds.
		assertTrue(Host.settle(done::get, 10000));
		return result.get();
	}

	@Test
	public void getAndPostReachTheServerWithHeadersAndParameters() throws Exception {
		StoreServer server = startStoreServer();
		ExecuteRequestAsyncTask get = new ExecuteRequestAsyncTask("GET");
		get.setHeaders(map("X-Store", "us"));
		get.setParameters(map("q", "test"));
		// A GET to the register endpoint sends no device token, so err_msg is non-empty. The
		// custom header and the query string still arrive, with User-Agent Android and no
		// Authorization header.
		assertFalse(((JSONObject) run(get, REGISTER)).getString("err_msg").isEmpty());
		assertEquals("us", server.lastHeaders.getFirst("X-Store"));
		assertEquals("q=test", server.lastQuery);
		assertEquals("Android", server.lastHeaders.getFirst("User-Agent"));
		assertFalse(server.lastHeaders.containsKey("Authorization"));

		// With no Content-type given, the POST goes out form-encoded; the server stores t1 under
		// dev1 and answers with an empty err_msg.
		ExecuteRequestAsyncTask form = new ExecuteRequestAsyncTask("POST");
		form.setParameters(map("device_id", "dev1", "device_token", "t1"));
		assertEquals("", ((JSONObject) run(form, REGISTER)).getString("err_msg"));
		assertEquals("t1", server.deviceTokens.get("dev1"));
		assertEquals("application/x-www-form-urlencoded", server.lastHeaders.getFirst("Content-type"));

		ExecuteRequestAsyncTask json = new ExecuteRequestAsyncTask("POST");
		// Setting Content-type to application/json sends the data parameter's value verbatim as
		// the body instead of a form, and the answer carries a non-empty err_msg.
		json.setHeaders(map("Content-type", "application/json"));
		json.setParameters(map("data", "{\"device_token\":\"t2\"}"));
		assertFalse(((JSONObject) run(json, REGISTER)).getString("err_msg").isEmpty());
		assertEquals("{\"device_token\":\"t2\"}", server.lastBody);
	}

	@Test
	public void httpsGetAndPostHandTheListenerTheJson() throws Exception {
		StoreServer server = startStoreServer();
		// An https GET hands the listener the parsed stores JSON, read here through
		// store_data.data.store_domain.
		JSONObject stores = (JSONObject) run(new ExecuteRequestAsyncTask("GET"), "https://static.store.example/mobile-responses/test/stores.json");
		assertEquals("store.example", stores.getJSONObject("store_data").getJSONObject("data").getString("store_domain"));

		ExecuteRequestAsyncTask post = new ExecuteRequestAsyncTask("POST");
		post.setParameters(map("device_id", "dev1", "device_token", "t1"));
		assertEquals("", ((JSONObject) run(post, "https://store.example/mobileV4/register-device-token/")).getString("err_msg"));
		assertEquals("t1", server.deviceTokens.get("dev1"));
	}

	@Test
	public void failuresGiveTheListenerNullAndAMessage() throws Exception {
		// Setting status 500 makes the POST fail: the listener gets null and getErrMsg gives the
		// generic refresh message.
		startStoreServer().status = 500;
		ExecuteRequestAsyncTask refused = new ExecuteRequestAsyncTask("POST");
		refused.setParameters(map("device_token", "t1"));
		assertNull(run(refused, REGISTER));
		assertEquals("We had a problem. Please Refresh.", refused.getErrMsg());

		ExecuteRequestAsyncTask notJson = new ExecuteRequestAsyncTask("GET");
		// An unknown path yields the same null result and generic message as the refused POST.
		assertNull(run(notJson, "http://store.example/no-such-page"));
		assertEquals("We had a problem. Please Refresh.", notJson.getErrMsg());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the task reports No Network Connection! instead of the generic
		// message.
		shadowOf(cm).setActiveNetworkInfo(null);
		ExecuteRequestAsyncTask offline = new ExecuteRequestAsyncTask("GET");
		assertNull(run(offline, REGISTER));
		assertEquals("No Network Connection!", offline.getErrMsg());
	}
}
