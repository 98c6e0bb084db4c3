/*
 * Checks the app's push handling under Robolectric. A token-refresh intent must start
 * RegistrationIntentService. A push on the global topic must post exactly one notification, and
 * tapping it opens HomeActivity, which loads the decoded store URL. A second push reuses the same
 * notification, so the count stays at one while its text and page path are replaced.
 */
package com.bridenix.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.bridenix.start.Host.fragment;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bridenix.FabTestBase;
import com.bridenix.R;
import com.bridenix.services.RegistrationIntentService;
import com.bridenix.start.Host;
import com.bridenix.views.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushServicesTest extends FabTestBase {

	/**
	 * Builds a receive intent shaped like a push on the global topic: msg becomes the notification
	 * text and l the URL-encoded page path. Either may be null, as the second delivery in the
	 * notification test relies on.
	 */
	private static Intent push(String msg, String l) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/global")
				.putExtra("msg", msg).putExtra("l", l);
	}

	@Test
	public void refreshedTokenStartsRegistrationAgain() throws Exception {
		// The intent carries no extras, so the action alone must be enough to trigger a new
		// registration.
		Host.deliver(new Intent("com.google.android.gms.iid.InstanceID"));
		// getNextStartedService removes and returns the oldest recorded start, so this reads the
		// first service started in this test.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void pushShowsOneNotificationThatOpensItsPage() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The shadow records every notification the app posts, so size and getNotification read
		// them without a real status bar.
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		Host.deliver(push("Flash sale starts now", "%2Fsale%2F42"));
		assertEquals(1, notifications.size());
		Notification notification = notifications.getNotification(0);
		assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Flash sale starts now", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.launch_icon, notification.getSmallIcon().getResId());

		// The content intent is a PendingIntent; its shadow exposes the saved Intent so its target
		// and extras can be checked without sending it.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("%2Fsale%2F42", open.getStringExtra("notifUrl"));
		HomeActivity home = Host.launch(open).get();
		assertEquals("http://store.example/sale/42", shadowOf(fragment(home).mWebview).getLastLoadedUrl());

		// A second push with no text and a different path must replace the first notification
		// rather than add one, hence a count of 1 again.
		Host.deliver(push(null, "%2Fmen"));
		assertEquals(1, notifications.size());
		notification = notifications.getNotification(0);
		// A null msg yields a notification with no text at all, not the string null.
		assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals("%2Fmen", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notifUrl"));
	}
}
