/*
 * Static helpers shared by screens and requests, plus one instance method for loading fragments.
 * They cover hex text conversion, replacing and removing fragments, and default device fields
 * added to request parameters. They also query running services and SIM state, crop bitmaps to
 * circles, draw gradient shadows, schedule a daily broadcast alarm, and read a response stream
 * into a trimmed JSONObject. Most of them reach system services through
 * FabApplication.BASE_CONTEXT, which must be set before they run.
 */
package com.bridenix.helpers;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.bridenix.config.FabApplication;
import com.bridenix.config.FabSharedPrefs;
import com.bridenix.config.FabUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FabHelper {

	/**
	 * Each char becomes its hex code with no padding, so "Hi" gives "4869", "\n" gives just "a",
	 * and chars above 0xff give three or four digits. Only chars from 0x10 to 0xff survive a round
	 * trip through convertHexToString.
	 */
	public static String convertStringToHex(String str) {
		char[] chars = str.toCharArray();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			hex.append(Integer.toHexString(chars[i]));
		}
		return hex.toString();
	}

	/**
	 * Reads fixed two-digit pairs. An odd last digit is ignored, and a pair that is not hex, such
	 * as "4g", becomes char 0.
	 */
	public static String convertHexToString(String hex) {

		StringBuilder sb = new StringBuilder();

		// 49204c6f7665204a617661 split into two characters 49, 20, 4c...
		for (int i = 0; i < hex.length() - 1; i += 2) {

			// grab the hex in pairs
			String output = hex.substring(i, (i + 2));
			// convert hex to decimal
			int decimal = 0;
			try {
				decimal = Integer.parseInt(output, 16);
			} catch (Exception e) {
			}

			// convert the decimal to character
			sb.append((char) decimal);
		}

		return sb.toString();
	}

	/**
	 * Used to load a fragment into the given container.
	 */
	public void loadFragment(FragmentActivity context, Fragment fragment, int containerViewId, String title, int transit) {

		// replace removes the fragments already added to the container and tags the new one with
		// title. commit runs later, not at once, and throws if the activity has already saved its
		// state.
		FragmentManager fragManager = context.getSupportFragmentManager();
		FragmentTransaction ft = fragManager.beginTransaction();
		ft.replace(containerViewId, fragment, title);
		ft.commit();
	}

	/**
	 * Overwrites any values the caller already put under the same keys; tab and has_sim are sent
	 * as the string form of FabUtils.booleanToInt.
	 */
	public static void setDefaultPostParams(HashMap<String, String> params) {
		params.put("d", FabUtils.getDeviceDensity());
		params.put("app_version", FabApplication.getAppVersion());
		params.put("device_model", android.os.Build.MODEL);
		params.put("device_id", FabApplication.DEVICE_ID);
		params.put("device_os", android.os.Build.VERSION.RELEASE);
		params.put("locale", "en");
		params.put("tab", "" + FabUtils.booleanToInt(FabApplication.IS_TAB));
		params.put("has_sim", "" + FabUtils.booleanToInt(hasSim()));
	}

	/**
	 * Each put has its own try, so one failure does not stop the rest; a null value removes that
	 * key instead of adding it.
	 */
	public static void setDefaultPostParams(JSONObject params) {
		try {
			params.put("d", FabUtils.getDeviceDensity());
		} catch (JSONException e1) {
		}
		try {
			params.put("app_version", FabApplication.getAppVersion());
		} catch (JSONException e1) {
		}
		try {
			params.put("device_model", android.os.Build.MODEL);
		} catch (JSONException e1) {
		}
		try {
			params.put("device_id", FabApplication.DEVICE_ID);
		} catch (JSONException e1) {
		}
		try {
			params.put("device_os", android.os.Build.VERSION.RELEASE);
		} catch (JSONException e1) {
		}
		try {
			params.put("locale", "en");
		} catch (JSONException e1) {
		}
		try {
			params.put("tab", "" + FabUtils.booleanToInt(FabApplication.IS_TAB));
		} catch (JSONException e1) {
		}
		try {
			params.put("has_sim", "" + FabUtils.booleanToInt(hasSim()));
		} catch (JSONException e1) {
		}
	}

	public static boolean isMyServiceRunning(String className) {
		ActivityManager manager = (ActivityManager) FabApplication.BASE_CONTEXT.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE sets no limit on the list, and a match needs the fully qualified class
		// name.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo service : services) {
				if (className.equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean hasSim() {
		TelephonyManager tm = (TelephonyManager) FabApplication.BASE_CONTEXT.getSystemService(Context.TELEPHONY_SERVICE);
		// Only a phone with no radio or with no SIM counts as having no SIM; locked or unknown SIM
		// states return true.
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE || tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			return false;
		} else {
			return true;
		}

	}

	public static Bitmap getCroppedBitmap(Bitmap bitmap) {
		// A landscape bitmap is scaled up, keeping its aspect ratio, until its height equals its
		// old width, so 200x100 becomes 400x200. Portrait and square bitmaps keep their size.
		if (bitmap.getHeight() < bitmap.getWidth()) {
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * bitmap.getWidth() / bitmap.getHeight(), bitmap.getWidth(), false);
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xFF424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The circle is centred and as wide as the shorter side. SRC_IN then keeps only the bitmap
		// pixels inside it, so a 400x200 bitmap gives a 200-wide circle in the middle of a
		// transparent 400x200 output.
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static void drawDropShadow(Canvas canvas, int colors[], Rect bounds) {

		// The colours run from the right edge of bounds to the left.
		GradientDrawable dropShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
		dropShadowDrawable.setBounds(bounds);
		dropShadowDrawable.draw(canvas);
	}

	public static void setClearSdCardAlarm() {
		AlarmManager alarmManager = (AlarmManager) FabApplication.BASE_CONTEXT.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent("com.bridenix.intent.action.CLEAR_SDCARD");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling again
		// replaces the alarm instead of adding another. The alarm first fires now, then about once
		// a day, and wakes the device.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(FabApplication.BASE_CONTEXT, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.setRepeating(
				AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(),
				AlarmManager.INTERVAL_DAY,
				pendingIntent);
		// Preferences are initialized before the flag is written.
		FabSharedPrefs.initializePreferences();
		FabSharedPrefs.setSdCardAlarmSet(true);
	}
	
	@SuppressLint("NewApi")
	public static void disableHardwareAcceleration(View object) {
		try {
			// NoSuchMethodError covers platforms without setLayerType, and a null view is ignored.
			if (FabApplication.IS_HARDWARE_ACCELERATION_SUPPORTED && object != null) {
				object.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (NoSuchMethodError e) {

		} catch (Exception ex) {

		}
	}
	
	
	/**
	 * Removes the tagged fragment in a new transaction rather than popping the back stack, and
	 * only while it is attached and resumed; otherwise it does nothing.
	 */
	public static void safelyPopBackStack(FragmentManager fm, String fragmentTag) {
		if (fm == null) {
			return;
		}
		Fragment fragment = fm.findFragmentByTag(fragmentTag);
		if (fragment != null && !fragment.isDetached()) {
			if (fragment.isResumed()) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);
				ft.commit();
			}
		}
	}
	
	/**
	 * Uses the Bundle's "URL" entry and falls back to the sanitized default when that entry is
	 * missing or empty. A path without "/mobileV4/" gets that prefix and is sanitized, so "cart"
	 * becomes "/mobileV4/cart" before FabUtils.sanitizeUrl runs; a path that already contains it
	 * is returned unsanitized.
	 */
	public static String getRelativePath(Bundle in, String relativePathDefault) {
		String relativePath;
		if (in != null && in.containsKey("URL")) {
			relativePath = in.getString("URL");
			if (TextUtils.isEmpty(relativePath)) {
				relativePath = FabUtils.sanitizeUrl(relativePathDefault);
			} else {
				if (!relativePath.contains("/mobileV4/")) {
					relativePath = FabUtils.sanitizeUrl("/mobileV4/" + relativePath);
				}
			}
		} else {
			relativePath = FabUtils.sanitizeUrl(relativePathDefault);
		}
		return relativePath;
	}
	
	
	/**
	 * Helpers to get JSON object type from a JSON response
	 */
	public static  String getJsonObjectType(Object data){
		// Any other value, including null, returns null.
		if(data instanceof JSONArray){
			return "JSONArray";
		}else if(data instanceof JSONObject){
			return "JSONObject";
		}
		return null;
	}
	
	/**
	 * Helper to clean the data and parse into a JSONObject
	 */
	public static JSONObject parseInputStreamToJSONObject(InputStreamReader isr){
		// Lines are joined with no separator, since readLine strips line endings. Input that is
		// not a JSON object, or a null reader, returns null.
		BufferedReader reader = null;
		String line = null;
		JSONObject json = null;
		try{
			if(isr != null){
				    reader = new BufferedReader(isr);
					StringBuilder sb = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					try {
						json = new JSONObject(sb.toString());
					} catch (JSONException e) {
						
					}
					// Strip parts of the response that are not needed
					try {
						// If left_menu_bar is not an object, getJSONObject throws, and cart_info
						// and feed_last_id then stay in place because all three removals share
						// this try.
						if (json != null) {
							if (json.has(
									"left_menu_bar")) {
								json.getJSONObject(
										"left_menu_bar")
										.remove("style");
							}
							json.remove("cart_info");
							json.remove("feed_last_id");
						}
						
					} catch (JSONException e) {
						
					}
			}
		}catch(IOException io){
			
		}finally{
			// Closing the BufferedReader also closes isr.
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	return json;
	}
	

}
