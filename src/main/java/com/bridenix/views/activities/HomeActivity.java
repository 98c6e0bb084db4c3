/*
 * Hosts one WebviewFragment in R.id.container and starts RegistrationIntentService once Google
 * Play Services is confirmed available. A local broadcast receiver, registered in onResume and
 * unregistered in onPause, logs whether the token reached the server when REGISTRATION_COMPLETE
 * arrives. The Back key walks a chain: it steps back in the popup webview or closes the popup,
 * then delegates to the main page's script, then sends the user to the store home page. Only from
 * the home page does it ask the page script or the user before exiting. onNewIntent passes
 * non-launcher intents to the fragment.
 */
package com.bridenix.views.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.bridenix.R;
import com.bridenix.config.FabApplication;
import com.bridenix.config.FabSharedPrefs;
import com.bridenix.config.FabUtils;
import com.bridenix.connection.CookieStoreProxy;
import com.bridenix.services.RegistrationIntentService;
import com.bridenix.views.fragments.WebviewFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class HomeActivity extends AppCompatActivity {
	private BroadcastReceiver mRegistrationBroadcastReceiver;

	private WebviewFragment webviewFragment;
	private static final String TAG = "FabAndroid";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// A null bundle means first creation; after recreation the fragment manager has already
		// restored the fragment, so adding another would stack a second webview.
		if (savedInstanceState == null) {
			webviewFragment = new WebviewFragment();

			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, webviewFragment).commit();
		} else {
			webviewFragment = (WebviewFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}

		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The returned preferences are discarded; the token state comes from
				// FabSharedPrefs instead.
				PreferenceManager.getDefaultSharedPreferences(context);
				boolean sentToken = FabSharedPrefs.isTokenSentToServer();
				if (sentToken) {
					FabUtils.log(TAG, getString(R.string.gcm_send_message));
				} else {
					FabUtils.log(TAG, getString(R.string.token_error_message));
				}
			}
		};

    FabUtils.log(TAG,"Check Play Services");
		// checkPlayServices may show a resolution dialog or finish the activity, so registration
		// starts only when it returns true.
		if (checkPlayServices()) {
      FabUtils.log(TAG,"Calling registration");
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}

	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
    String action = intent.getAction();
    FabUtils.log(TAG,"Got new Intent " + intent.getCategories() + " Action " + action);
    this.setIntent(intent);
    // A launcher-icon tap (CATEGORY_LAUNCHER plus ACTION_MAIN) keeps the current page; every other
    // intent is still stored via setIntent and handed to the fragment to act on.
    if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            action != null && action.equals(Intent.ACTION_MAIN))
    {
      FabUtils.log(TAG,"Launched from app icon");
    } else
      webviewFragment.updateFromIntent(intent);

	}

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Stays true for every Back path, so the framework's default Back never finishes the activity;
    // only the exit dialog's Yes does.
    boolean retVal = true;

    if( keyCode == KeyEvent.KEYCODE_BACK ) {
      FabUtils.log(TAG,"Back button hit");
      WebView child = null;

			if(webviewFragment!=null)
				child = webviewFragment.mWebviewPop;

      if( child != null ) {
        // Without focus, the popup is removed even if it has history of its own.
        if(child.isFocused() && child.canGoBack()) {
          FabUtils.log(TAG,"Back B");
          child.goBack();
        } else {
          FabUtils.log(TAG,"Back C");
          webviewFragment.removePopupWindow();
        }
      } else {
        WebView myWebView = findViewById(R.id.webview);
        if( myWebView != null && myWebView.isFocused() && myWebView.canGoBack() ) {
          WebBackForwardList history = myWebView.copyBackForwardList();
          String pageToClear = FabApplication.getApplication(FabApplication.BASE_CONTEXT).invalidHistoryPage;
          // Example: history [pageToClear, X] at index 1 means the only earlier entry is the page
          // recorded by Back G, so history is wiped and execution falls through to the exit dialog
          // instead of returning there.
          if( pageToClear != null && history.getCurrentIndex() == 1 && history.getItemAtIndex(0).getUrl().equals(pageToClear) ) {
            FabUtils.log(TAG,"Back D");
            myWebView.clearHistory();
          } else {
            FabUtils.log(TAG,"Back E");
						// Back navigation is handed to the page's refreshOnBrowserBack function
						// rather than calling goBack on the webview.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	            myWebView.evaluateJavascript("refreshOnBrowserBack();", null);
						else
							myWebView.loadUrl("javascript:refreshOnBrowserBack();");
            return retVal;
          }
        } else {
					String storeUrl = FabSharedPrefs.getStoreScheme() + FabSharedPrefs.getStoreUrl();
          Uri currPage = Uri.parse(myWebView.getUrl());
          Uri homePage = Uri.parse(storeUrl);

          FabUtils.log(TAG,"CurrPage " + currPage);
          // Counts as home when the host matches the store URL's host and the path is empty or
          // "/". For example, h/ is home but h/cart is not.
          if( currPage.getHost() != null &&
              currPage.getHost().equals( homePage.getHost() ) &&
             (currPage.getPath() == null || currPage.getPath().equals("/")) ) {
            FabUtils.log(TAG,"Back F");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            // The callback gets the script's result as a string. Null or one containing
	            // "goBack" opens the exit dialog; anything else leaves the app open. Below KitKat
	            // no result can be read, so execution falls through to the exit dialog.
	            myWebView.evaluateJavascript("refreshOnBrowserBack();", new ValueCallback<String>() {
		            @Override
		            public void onReceiveValue(String value) {
			            FabUtils.log(TAG,value);
			            if( value == null || value.contains("goBack")) {
				            showExitDialog();
			            }
		            }
	            });
	            return retVal;
            }else {
	            myWebView.loadUrl("javascript:refreshOnBrowserBack();");
            }
          } else {
            FabUtils.log(TAG,"Back G");
						// Remembers the page being left so that Back D can clear it from history
						// once the store home page is reached.
						FabApplication.getApplication(FabApplication.BASE_CONTEXT).invalidHistoryPage = myWebView.getUrl();
            myWebView.loadUrl(storeUrl);
            return retVal;
          }
        }
        FabUtils.log(TAG,"Back H");
        showExitDialog();
      }
    } else {
      retVal = super.onKeyDown(keyCode, event);
    }

    return retVal;
  }

  /**
   * Yes finishes the activity; No only dismisses the dialog.
   */
  private void showExitDialog() {
    new AlertDialog.Builder(this)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setMessage("Are you sure you want to exit Fab?")
      .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }

      })
      .setNegativeButton("No", null)
      .show();
  }
	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
	}


  @Override
	protected void onPause() {
		// Pairs with the registration in onResume, so the receiver listens only while the activity
		// is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    FabUtils.log(TAG,"On Pause");
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
    // Cookies are synced every time instance state is saved, which happens before the activity may
    // be stopped or destroyed.
    CookieStoreProxy.setFromBrowserToNativeAndPref();
    FabUtils.log(TAG,"Saved Instance");
    super.onSaveInstanceState(outState);
	}


	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		// A user-resolvable error keeps the activity open behind Google's dialog; any other error
		// finishes it. Both cases return false, so registration is skipped.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			}  else {
				FabUtils.log(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Runs only when the activity handles the configuration change itself instead of being
    // recreated; it just logs.
    super.onConfigurationChanged(newConfig);

		FabUtils.log(TAG,"Orient changed");

    // Checks the orientation of the screen
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
    }
  }
}
