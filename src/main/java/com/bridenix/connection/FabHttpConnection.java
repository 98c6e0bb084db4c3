package com.bridenix.connection;

import android.text.TextUtils;
import android.util.Log;

import com.bridenix.config.FabApplication;
import com.bridenix.config.FabEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;

public class FabHttpConnection {
	/**
	 * Returns the body stream. Every exception is caught here, so the result is null when the
	 * failure happens before getContent.
	 */
	public InputStream executeRequest(String relativePath, HashMap<String, String> headerParams, final HashMap<String, String> postParams, String pMethod) throws Exception {
		InputStream is = null;
		try {
			Log.e("#######################",relativePath);
			HttpResponse response = FabApplication.getHTTPClient().execute(getDefaultMethod(relativePath, headerParams, postParams, pMethod), FabApplication.getHTTPContext());
			
			HttpEntity entity = response.getEntity();
			
			// Cookies are saved before the status check, so error responses still update
			// preferences.
			CookieStoreProxy.setToPrefFromNative(relativePath);
			
			is = entity.getContent();
			int statusCode = response.getStatusLine().getStatusCode();
			
			// Only 200 to 207 inclusive counts as success. This throw is caught below, and the
			// stream already opened is still returned.
			if ((statusCode < 200) || (statusCode > 207)) {
				throw new Exception("Unable to contact server " + statusCode + response.getStatusLine().getReasonPhrase());
			}
		} catch (HttpResponseException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return is;
	}

	private HttpRequestBase getDefaultMethod(String relativePath, HashMap<String, String> headerParams, final HashMap<String, String> postParams, String pMethod) throws Exception {
		try {
			ArrayList<BasicNameValuePair> nvps = null;
			HttpRequestBase method;
			// Any method other than POST, compared case-insensitively, becomes GET.
			if (pMethod.equalsIgnoreCase("POST")) {
				method = new HttpPost(new URI(relativePath));
			} else {
				method = new HttpGet(new URI(relativePath));
			}
			method.setHeader("Content-type", "application/x-www-form-urlencoded");
			method.setHeader("User-Agent", "Android");

			// The Authorization header is sent only to URLs containing the base domain.
			if (!TextUtils.isEmpty(FabEnvironment.reqAuth()) && relativePath.contains(FabEnvironment.baseDomain())) {
				method.setHeader("Authorization", FabEnvironment.reqAuth());
			}

			// Caller headers are set after the defaults, and setHeader replaces, so they override
			// Content-type and User-Agent.
			if (headerParams != null && headerParams instanceof HashMap) {
				try {
					for (String key : headerParams.keySet()) {
						method.setHeader(key, headerParams.get(key));
					}
				} catch (Exception e) {
				}
			}

			if (postParams != null) {
				nvps = new ArrayList<BasicNameValuePair>();
				Set<String> paramsSet = postParams.keySet();
				for (String key : paramsSet) {
					nvps.add(new BasicNameValuePair(key, postParams.get(key)));
				}
			}
			// The cast assumes POST. With a GET, it throws ClassCastException, which is wrapped
			// below.
			if (nvps != null && !nvps.isEmpty())
				((HttpPost) method).setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			// A JSON content type can only come from the caller's headers. In that case the "data"
			// parameter's value replaces the form entity as the raw UTF-8 body.
			if ("application/json".equalsIgnoreCase(method.getFirstHeader("Content-type").getValue().toString()) && nvps != null && !nvps.isEmpty()) {
				int iLen = nvps.size();
				for (int i = 0; i < iLen; i++) {
					if ("data".equalsIgnoreCase(nvps.get(i).getName())) {
						((HttpPost) method).setEntity(new ByteArrayEntity(nvps.get(i).getValue().toString().getBytes("UTF8")));
					}
				}
			}
			return method;
		} catch (URISyntaxException e) {
			throw new Exception(e);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

}
