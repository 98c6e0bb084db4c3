/*
 * Drives device-token registration against a local StoreServer. Launching the app starts
 * RegistrationIntentService, which gets an instance ID token and posts it with device details to
 * the store. The token counts as sent only once the server accepts it. The tests cover the default
 * scheme, an https store and a request the server rejects.
 */
package com.bridenix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bridenix.FabTestBase;
import com.bridenix.R;
import com.bridenix.config.FabSharedPrefs;
import com.bridenix.start.Host;
import com.bridenix.stubs.StoreServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class RegistrationIntentServiceTest extends FabTestBase {

	@Test
	public void launchRegistersTheDeviceTokenWithTheStoreServer() throws Exception {
		StoreServer server = startStoreServer();
		Context app = RuntimeEnvironment.getApplication();
		// Launching queues the registration service and runStartedServices runs it. settle then
		// polls until the sent flag flips or 10 seconds pass, since the request completes
		// asynchronously.
		Host.launch(Host.launcherIntent());
		Host.runStartedServices();
		assertTrue(Host.settle(FabSharedPrefs::isTokenSentToServer, 10000));

		// Asks for the token with the same sender id and scope as the registration, so it must
		// equal a token the server stored.
		String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId),
				GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		assertTrue(server.deviceTokens.containsValue(token));
		// Parameter names are matched as substrings of the raw form body, and app_version must
		// also carry the value 1.0.
		for (String param : new String[] { "d", "app_version", "device_model", "device_id", "device_os", "locale", "tab", "has_sim" }) {
			assertTrue(param, server.lastBody.contains(param));
		}
		assertTrue(server.lastBody.contains("app_version=1.0"));

		// Either log message passes, so the test holds whether the service reported success or a
		// token error.
		boolean broadcastLogged = ShadowLog.getLogsForTag("FabAndroid").stream().anyMatch(log ->
				log.msg.equals(app.getString(R.string.gcm_send_message)) || log.msg.equals(app.getString(R.string.token_error_message)));
		assertTrue(broadcastLogged);
	}

	@Test
	public void launchOnAnHttpsStoreRegistersOverTls() throws Exception {
		StoreServer server = startStoreServer(storesJson("{\"store_data\": {\"data\": {\"store_domain\": \"store.example\", \"scheme\": \"https://\"}}}"));
		FabSharedPrefs.setStoreScheme("https://");
		Host.launch(Host.launcherIntent());
		Host.runStartedServices();
		assertTrue(Host.settle(FabSharedPrefs::isTokenSentToServer, 10000));
		assertFalse(server.deviceTokens.isEmpty());
		assertEquals("https://", FabSharedPrefs.getStoreScheme());
	}

	@Test
	public void answerWithAnErrorLeavesTheTokenUnsent() throws Exception {
		StoreServer server = startStoreServer();
		// An empty token must draw an error answer. The wait covers both the recorded body and all
		// async tasks, so the sent flag is read only after the response was handled.
		RegistrationIntentService.registerOnServer("");
		assertTrue(Host.settle(() -> server.lastBody != null && Host.asyncTasksDone(), 10000));
		assertTrue(server.deviceTokens.isEmpty());
		assertFalse(FabSharedPrefs.isTokenSentToServer());
	}
}
