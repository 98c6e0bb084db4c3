package com.bridenix.views.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bridenix.R;
import com.bridenix.config.FabApplication;
import com.bridenix.config.FabSharedPrefs;
import com.bridenix.config.FabUtils;
import com.bridenix.views.pages.ErrorMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosting the store webview and its popup window.
 */
public class WebviewFragment extends Fragment {

	private final static String TAG = "FabAndroid";

	// WebView Main
	public WebView mWebview;
	// WebView Popup
	public WebView mWebviewPop;

	public ProgressBar progressBar;

	private RelativeLayout mContainer;
	private Context mContext;

	public ErrorMessage errorView;

	private float devDensity;

	private boolean fbThrowback;
	private boolean webviewHasBg;

	private ImageView loaderView;

	Animation animLoading;

	private View.OnClickListener mErrorTapListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			mWebview.reload();
			errorView.setVisibility(View.INVISIBLE);
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContext = getActivity().getApplicationContext();

		// Get Resource Density to use in popup window to set margin top
		devDensity = mContext.getResources().getDisplayMetrics().density;

		// Inflate View
		View rootView = inflater.inflate(R.layout.fragment_webview, container,
				false);

		// Assign Webview Elements
		mContainer = rootView.findViewById(R.id.webview_frame);
		mWebview = rootView.findViewById(R.id.webview);
		// Error Message
		errorView = rootView.findViewById(R.id.error);
		errorView.setVisibility(View.INVISIBLE);
		errorView.setOnClickListener(mErrorTapListener);

		loaderView = rootView.findViewById(R.id.imageLoading);
		loaderView.setVisibility(View.INVISIBLE);

		animLoading = AnimationUtils.loadAnimation(
				getActivity().getApplicationContext(), R.anim.blink);

		// Progress Bar
		progressBar = rootView.findViewById(R.id.progressBar);

		// Initiate Cookie Manager
		CookieManager.getInstance().setAcceptCookie(true);

		setupWebview(mWebview);
		mWebview.setWebViewClient(new FabWebViewClient());
		mWebview.setWebChromeClient(new FabCustomChromeClient());

		Intent i = getActivity().getIntent();
		updateFromIntent(i);
		return rootView;
	}

	/**
	 * Update From intent.
	 * 
	 * @param intent
	 *            the intent
	 */
	public void updateFromIntent(Intent intent) {

		Uri uri = intent.getData();
		if (intent.getExtras() != null
				&& intent.getExtras().get("notifUrl") != null) {
			String extUrl = getActivity().getIntent().getExtras()
					.getString("notifUrl");

			loadExtUrl(extUrl);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())
				&& uri.getQueryParameter("l") != null) {
			loadExtUrl(uri.getQueryParameter("l"));
		} else {
			mWebview.loadUrl(FabSharedPrefs.getStoreScheme()
					+ FabSharedPrefs.getStoreUrl());
			FetchDetailsTask fabTask = new FetchDetailsTask();
			fabTask.execute();
		}
	}

	/**
	 * Load external url
	 * 
	 * @param extUrl
	 *            the external url
	 */
	private void loadExtUrl(String extUrl) {

		// Decode Url
		try {
			extUrl = URLDecoder.decode(extUrl, "UTF-8");
		} catch (Exception e) {
		}

		// CLose Popup Window if Open
		removePopupWindow();
		String url = FabSharedPrefs.getStoreScheme()
				+ FabSharedPrefs.getStoreUrl();
		FabUtils.log(TAG, "Loading Ext Url " + url + ", " + extUrl);
		// The link is a path on the store, so it can't name another host.
		url += extUrl.startsWith("/") ? extUrl : "/" + extUrl;
		mWebview.loadUrl(url);
	}

	/**
	 * Sets the webview
	 * 
	 * @param wv
	 *            the new webview
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void setupWebview(WebView wv) {

		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);

		// Cache Settings
		File dir = getActivity().getCacheDir();
		if (!dir.exists()) {
			dir.mkdirs();
		}

		webSettings.setAppCachePath(dir.getPath());
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// Poup Window Support
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Text autosizing
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// This is added for testing code using Google Chrome Dev Tools
			WebView.setWebContentsDebuggingEnabled(true);
		}

		wv.setBackgroundColor(Color.TRANSPARENT);
		wv.setBackgroundResource(R.drawable.background);
		webviewHasBg = true;

		// Remove BackGround or Default Loader after 2 Seconds
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				mWebview.setBackgroundResource(0);
				webviewHasBg = false;
				startLoader();
			}
		}, 2000);

		// Set UserAgent
		webSettings.setUserAgentString(webSettings.getUserAgentString()
				+ " FabAndroidApp app_version/"
				+ FabApplication.getAppVersion());
	}

	/**
	 * Returns true if Internet is Available otherwise false
	 * 
	 * @param ctx
	 *            the ctx
	 * @return true, if is internet available
	 */
	public static boolean isInternetAvailable(Context ctx) {

		boolean hasInternet = false;

		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			Log.d(TAG, "no internet connection");
		} else {
			if (info.isConnected()) {
				hasInternet = true;
				FabUtils.log(TAG, " internet connection available...");
			} else {
				hasInternet = false;
				FabUtils.log(TAG, " internet connection");
			}
		}
		return hasInternet;
	}

	/**
	 * This class is used to fetch the urls stored on server android is supposed
	 * to refer to
	 * 
	 */
	public class FetchDetailsTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... voids) {
			// These two need to be declared outside the try/catch
			// so that they can be closed in the finally block.
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;

			// Will contain the raw JSON response as a string.
			String storesJsonStr = null;
			String q = "test";

			String BASE_URL = "https://static.store.example/mobile-responses/test/stores.json";

			// Stores config selected by the app running config
			switch (1) {
			case 2:
				BASE_URL = "https://static.store.example/mobile-responses/android/config/stores_glistr.json";
				break;

			case 7:
				BASE_URL = "https://static.store.example/mobile-responses/android/config/stores_pune15.json";
				break;

			case 9:
				BASE_URL = "https://static.store.example/mobile-responses/android/config/stores_pune17.json";
				break;

			default:
				break;
			}

			Uri builtUri = Uri.parse(BASE_URL + "?").buildUpon()
					.appendQueryParameter("q", q).build();

			try {
				URL url = new URL(builtUri.toString());

				// create the request and open the connection
				FabUtils.log(TAG, "-------------------------- Server URI "
						+ builtUri.toString());
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				// Read the input stream into a String
				InputStream inputStream = urlConnection.getInputStream();
				StringBuffer buffer = new StringBuffer();
				if (inputStream == null) {
					// Nothing to do.
					return null;
				}
				reader = new BufferedReader(new InputStreamReader(inputStream));

				String line;
				while ((line = reader.readLine()) != null) {
					// Since it's JSON, adding a newline isn't necessary
					// (it won't affect parsing)
					// But it does make debugging a *lot* easier if you print
					// out the completed
					// buffer for debugging.
					buffer.append(line + "\n");
				}

				if (buffer.length() == 0) {
					// Stream was empty. No point in parsing.
					return null;
				}
				storesJsonStr = buffer.toString();
				FabUtils.log(TAG, "Response string: " + storesJsonStr);
			} catch (IOException e) {
				Log.e(TAG, "Error ", e);
				// If the code didn't successfully get the data, there's no
				// point in attempting
				// to parse it.
				return null;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (final IOException e) {
						Log.e(TAG, "Error closing stream", e);
					}
				}
			}
			try {
				return new JSONObject(storesJsonStr);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				e.printStackTrace();
			}
			// This will only happen if the response couldn't be parsed.
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject stores) {

			if (null != stores) {
				try {
					String storeDomain = stores.getJSONObject("store_data")
							.getJSONObject("data").getString("store_domain");

					String storeScheme = stores.getJSONObject("store_data")
							.getJSONObject("data").getString("scheme");

					FabUtils.log(TAG, "Store Domain from sever " + storeScheme+ storeDomain);

					// If Domain or Scheme differs from that provided
					// in Shared Preference, than update the shared perference
					// and reload webview
					if (!storeDomain.equalsIgnoreCase(FabSharedPrefs
							.getStoreUrl())
							|| !storeScheme.equalsIgnoreCase(FabSharedPrefs
									.getStoreScheme())) {
						FabSharedPrefs.setStoreScheme(storeScheme);
						FabSharedPrefs.setStoreUrl(storeDomain);
						FabUtils.log(TAG,
								"Refreshing webview as receieved different settings from server");
						mWebview.loadUrl(storeScheme + storeDomain);
					}
				} catch (Exception e) {
					FabUtils.log(TAG, "Exception while loading server details. "+e.getClass().getSimpleName()+" "+e.getMessage());
					FabUtils.log(TAG, "Loading Default Url store.example");
				}
			} else {
				FabUtils.log(TAG,
						"Couldn't get proper response for stores");
				FabUtils.log(TAG, "Loading Default Url store.example");
			}
		}

	}

	// Web Client For Main and PopUp WebView

	/**
	 * 
	 * WebViewClient methods
	 * 
	 */

	private class FabWebViewClient extends WebViewClient {

		private boolean loggingOut;

		private long logoutTimestamp;

		private String invalidHistoryPage;

		// This method if true will help us capture any url aasigned to window
		// location
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean urlDirection;

			FabUtils.log(TAG, "Url Hit " + url);
			String storeScheme = FabSharedPrefs.getStoreScheme();
			String storeUrl = FabSharedPrefs.getStoreUrl();
			String allowedUrl = storeScheme + storeUrl;
			String allowedHost = Uri.parse(allowedUrl).getHost();

			Uri mUri = Uri.parse(url);
			String mUriHost = mUri.getHost();

			// Intercept for mailto:Scheme
			if (url.startsWith("mailto:")) {
				MailTo mt = MailTo.parse(url);
				Intent i = newEmailIntent(mt.getTo(), mt.getSubject(),
						mt.getBody(), mt.getCc());
				startActivity(i);
				urlDirection = true;
			} else if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse(url));
				startActivity(intent);
				urlDirection = true;
			}

			// If its neither an email nor a phone scheme
			else {

				if (FabUtils.isHostInDomain(mUriHost, allowedHost)) {
					// Loading Internal Url
					urlDirection = false;
					// Load Url in the main webview if it was hit in the
					// popup webview
					if (mWebviewPop == view) {
						mWebview.loadUrl(url);
					}
					// Close Popup Window inside FAB as soon as the webview
					// is loading with fab url
					removePopupWindow();

				} else if (FabUtils.isHostInDomain(mUriHost, "facebook.com")) {

					urlDirection = false;
				} else if (FabUtils.isHostInDomain(mUriHost, "paypal.com")
						|| FabUtils.isHostInDomain(mUriHost, "masterpass.com")) {
					urlDirection = false;
				} else {
					urlDirection = true;
					removePopupWindow();
					// Launch External APP
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				}
			}
			return urlDirection;
		}

		// Builds an intent to send an email.
		private Intent newEmailIntent(String address, String subject,
				String body, String cc) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
			intent.setType("message/rfc822");
			return intent;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			FabUtils.log(TAG, "End Load " + url);
                        progressBar.setProgress(0);
			// Hide Loader
			stopLoader();
			Uri mUri = Uri.parse(url);

			// Close Facebook PopUp when the dialog closes or a throwback ends.
			if (FabUtils.isHostInDomain(mUri.getHost(), "facebook.com")) {
				if (mUri.getPath().contains("dialog/return/close")
						|| fbThrowback) {
					FabUtils.log(TAG,
							"Facebook Shared, closing popup window");
					removePopupWindow();
				}
			}
			fbThrowback = false;

			if (loggingOut) {
				FabUtils.log(TAG, "User Loged Out");
				loggingOut = false;
				view.clearHistory();
				FabApplication.getApplication(FabApplication.BASE_CONTEXT).invalidHistoryPage = url;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			FabUtils.log(TAG, "Start Load " + url);
                        progressBar.setProgress(0);
			if (!isInternetAvailable(mContext)) {
				FabUtils.log(TAG, "No Network");
				view.stopLoading();
				errorView.setVisibility(View.VISIBLE);
				view.setVisibility(View.INVISIBLE);
				removePopupWindow();
			}

			if (!webviewHasBg) {
				startLoader();
			}

			Uri mUri = Uri.parse(url);
			// Monitor if facebook throwback is enabled for opening url
			// directly
			if (FabUtils.isHostInDomain(mUri.getHost(), "facebook.com")) {
				if (mUri.getQueryParameterNames().contains("isthrowbackpost")) {
					FabUtils.log(TAG, "Fb Throwback started");
					fbThrowback = true;
				}
			}

			String storeScheme = FabSharedPrefs.getStoreScheme();
			String storeUrl = FabSharedPrefs.getStoreUrl();
			String allowedUrl = storeScheme + storeUrl;
			String allowedHost = Uri.parse(allowedUrl).getHost();

			if (FabUtils.isHostInDomain(mUri.getHost(), allowedHost)) {

				if (mWebviewPop == view) {
					mWebview.loadUrl(url);
				}
				// Close Popup Window inside FAB as soon as the webview
				// is loading with fab url
				removePopupWindow();

			}

			String mPath = mUri.getPath();
			if (mPath != null && mPath.indexOf("logout") != -1) {
				loggingOut = true;
				CookieManager mCookieManager = FabApplication.webCookieManager;
				mCookieManager.removeSessionCookie();
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {

			if (url.contains("link-fab-fb")) {
				removePopupWindow();
			}
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			FabUtils.log(TAG, "Page load failed. Error " + description
					+ " ErrorCode " + errorCode + " failUrl " + failingUrl);
			errorView.setVisibility(View.VISIBLE);
			view.setVisibility(View.INVISIBLE);
			removePopupWindow();
		}
	}

	/**
	 * Remove Url Popup Window
	 */
	public void removePopupWindow() {

		if (mWebviewPop != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// An earlier call's run may already have closed it.
					if (mWebviewPop == null) return;
					mContainer.removeView(mWebviewPop);
					mWebviewPop.destroy();
					mWebviewPop = null;
				}
			});
		}
	}

	// Chrome Client creating the PopUp WebView
	private class FabCustomChromeClient extends WebChromeClient {

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {

			WebView.HitTestResult result = view.getHitTestResult();
			String data = result.getExtra();

			String url = view.getUrl();

			FabUtils.log(TAG, "Chrome Client Url " + url + " Data " + data);

			mWebviewPop = new WebView(mContext);
			setupWebview(mWebviewPop);
			mWebviewPop.getSettings().setSupportMultipleWindows(false);
			mWebviewPop.setBackgroundColor(Color.WHITE);
			mWebviewPop.setWebViewClient(new FabWebViewClient());

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			// Adjust Margin Top, according to Density of Device
			int topMargin = (int) (devDensity * 2);
			params.setMargins(0, topMargin, 0, 0);

			mWebviewPop.setLayoutParams(params);
			mContainer.addView(mWebviewPop);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(mWebviewPop);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {

			Log.d(TAG, "onCloseWindow called");
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);

			if(newProgress>50){
				if(errorView.getVisibility()==View.VISIBLE)
				{
					view.setVisibility(View.INVISIBLE);
				}
				else {
					view.setVisibility(View.VISIBLE);
				}
			}
			
			if (newProgress == 100) {
				progressBar.setProgress(0);
			}
			super.onProgressChanged(view, newProgress);
		}

	}

	/**
	 * Hook for a custom loader on visiting a page; does nothing.
	 */
	private void startLoader() {
	}

	/**
	 * Hook for hiding a custom loader after a page loaded; does nothing.
	 */
	private void stopLoader() {
	}

}
