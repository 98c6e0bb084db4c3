package com.bridenix.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.bridenix.FabTestBase;
import com.bridenix.R;
import com.bridenix.config.FabApplication;
import com.bridenix.config.FabSharedPrefs;
import com.bridenix.services.RegistrationIntentService;
import com.bridenix.start.Host;
import com.bridenix.views.activities.HomeActivity;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

public class FabHelperTest extends FabTestBase {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void hexTextConvertsBothWays() {
		assertEquals("46616221", FabHelper.convertStringToHex("Fab!"));
		assertEquals("Fab!", FabHelper.convertHexToString("46616221"));
		assertEquals("\u0000A", FabHelper.convertHexToString("zz414"));
	}

	@Test
	public void defaultPostParametersDescribeTheDevice() throws Exception {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("locale", "fr");
		FabHelper.setDefaultPostParams(params);
		assertEquals(String.valueOf(FabApplication.DEVICE_DENSITY_DPI), params.get("d"));
		assertEquals("1.0", params.get("app_version"));
		assertEquals(android.os.Build.MODEL, params.get("device_model"));
		assertEquals(android.os.Build.VERSION.RELEASE, params.get("device_os"));
		assertEquals("en", params.get("locale"));
		assertEquals("0", params.get("tab"));
		assertEquals("1", params.get("has_sim"));
		assertTrue(params.containsKey("device_id"));

		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		JSONObject json = new JSONObject();
		FabHelper.setDefaultPostParams(json);
		assertEquals("0", json.getString("has_sim"));
		assertEquals("1.0", json.getString("app_version"));
		assertEquals(8, json.length() + (FabApplication.DEVICE_ID == null ? 1 : 0));
	}

	@Test
	public void runningServiceAndForegroundChecks() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName(app, RegistrationIntentService.class);
		shadowOf(am).setServices(Collections.singletonList(service));
		assertTrue(FabHelper.isMyServiceRunning(RegistrationIntentService.class.getName()));
		assertFalse(FabHelper.isMyServiceRunning("com.bridenix.OtherService"));

		FabApplication application = (FabApplication) app;
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
		shadowOf(am).setTasks(Collections.singletonList(task));
		assertTrue(application.isApplicationBroughtToBackground());
		task.topActivity = new ComponentName(app, HomeActivity.class);
		assertFalse(application.isApplicationBroughtToBackground());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bitmapsAreCroppedToCirclesAndShadowsDrawn() {
		Bitmap square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.RED);
		Bitmap circle = FabHelper.getCroppedBitmap(square);
		assertEquals(0, Color.alpha(circle.getPixel(2, 2)));
		assertEquals(Color.RED, circle.getPixel(50, 50));
		Bitmap wide = FabHelper.getCroppedBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		assertEquals(400, wide.getWidth());
		assertEquals(200, wide.getHeight());

		Bitmap canvasBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		FabHelper.drawDropShadow(new Canvas(canvasBitmap), new int[] { Color.BLUE, Color.BLUE }, new Rect(0, 0, 5, 10));
		assertEquals(Color.BLUE, canvasBitmap.getPixel(2, 5));
		assertEquals(0, canvasBitmap.getPixel(7, 5));
	}

	@Test
	public void sdCardCleanUpRunsDailyAndSoftwareLayerIsSet() {
		FabHelper.setClearSdCardAlarm();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertEquals("com.bridenix.intent.action.CLEAR_SDCARD", shadowOf(alarm.operation).getSavedIntent().getAction());
		assertTrue(FabSharedPrefs.isSdCardAlarmSet());

		View view = new View(app);
		FabHelper.disableHardwareAcceleration(view);
		assertEquals(View.LAYER_TYPE_SOFTWARE, view.getLayerType());
		FabHelper.disableHardwareAcceleration(null);
	}

	@Test
	public void fragmentsLoadAndAreRemovedOnlyWhenResumed() {
		ActivityController<HomeActivity> home = Host.launch(Host.launcherIntent());
		FragmentManager fm = home.get().getSupportFragmentManager();
		new FabHelper().loadFragment(home.get(), new Fragment(), R.id.container, "page", 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(fm.findFragmentByTag("page"));

		home.pause();
		FabHelper.safelyPopBackStack(fm, "page");
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(fm.findFragmentByTag("page"));

		home.resume();
		FabHelper.safelyPopBackStack(fm, "page");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fm.findFragmentByTag("page"));
		FabHelper.safelyPopBackStack(null, "page");
	}

	@Test
	public void relativePathsAndDensityConversions() {
		Bundle in = new Bundle();
		in.putString("URL", "sale//1");
		assertEquals("/mobileV4/sale/1", FabHelper.getRelativePath(in, "/mobileV4/home/"));
		in.putString("URL", "/mobileV4/sale/2");
		assertEquals("/mobileV4/sale/2", FabHelper.getRelativePath(in, "/mobileV4/home/"));
		in.putString("URL", "");
		assertEquals("/mobileV4/home/", FabHelper.getRelativePath(in, " //mobileV4/home/"));
		assertEquals("/mobileV4/home/", FabHelper.getRelativePath(null, "/mobileV4//home/"));

		FabApplication.DEVICE_DENSITY_DPI = 320;
		assertEquals(20, FabApplication.convertDpToPixel(10f));
		assertEquals(1, FabApplication.convertDpToPixel(0.9f));
		assertEquals(21, FabApplication.convertDpToPixel(10.5d));
		FabApplication.DEVICE_DENSITY_DPI = 480;
		assertEquals(10, FabApplication.convertPixelsToDp(30f));
	}
}
