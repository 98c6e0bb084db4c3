/*
 * Sends one request through the shared application HTTP client and returns the response body.
 * getDefaultMethod builds a GET or POST with fixed headers, an optional Authorization header, the
 * caller's headers and the parameters. executeRequest runs it with the application HTTP context,
 * copies cookies into preferences through CookieStoreProxy, and only then checks the status.
 */
package com.bridenix.connection;

import android.text.TextUtils;
import android.util.Log;

import com.bridenix.config.FabApplication;
import com.bridenix.config.FabEnvironment;
import com.bridenix.config.FabUtils;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;

public class FabHttpConnection {
	/**
	 * Returns the body stream. A failed request or a status outside 200 to 207 throws.
	 */
	public InputStream executeRequest(String relativePath, HashMap<String, String> headerParams, final HashMap<String, String> postParams, String pMethod) throws Exception {
		Log.e("#######################",relativePath);
		HttpResponse response = FabApplication.getHTTPClient().execute(getDefaultMethod(relativePath, headerParams, postParams, pMethod), FabApplication.getHTTPContext());
		
		HttpEntity entity = response.getEntity();
		
		// Runs before the status check, so cookies from failed responses are saved too; the path
		// decides inside setToPrefFromNative whether anything is saved.
		CookieStoreProxy.setToPrefFromNative(relativePath);
		
		InputStream is = entity.getContent();
		int statusCode = response.getStatusLine().getStatusCode();
		
		// Only 200 to 207 inclusive counts as success. The error body is read off so that the
		// client's connection is free for the next request.
		if ((statusCode < 200) || (statusCode > 207)) {
			entity.consumeContent();
			throw new Exception("Unable to contact server " + statusCode + response.getStatusLine().getReasonPhrase());
		}
		// The caller owns this open stream and must read or close it before the client can reuse
		// the connection.
		return is;
	}

	/**
	 * Any pMethod other than "POST", in any letter case, gives a GET. Every failure, including a
	 * malformed URI, comes out wrapped in a plain Exception.
	 */
	private HttpRequestBase getDefaultMethod(String relativePath, HashMap<String, String> headerParams, final HashMap<String, String> postParams, String pMethod) throws Exception {
		try {
			ArrayList<BasicNameValuePair> nvps = null;
			HttpRequestBase method;
			if (pMethod.equalsIgnoreCase("POST")) {
				method = new HttpPost(new URI(relativePath));
			} else {
				method = new HttpGet(new URI(relativePath));
			}
			method.setHeader("Content-type", "application/x-www-form-urlencoded");
			method.setHeader("User-Agent", "Android");

			// The Authorization header is sent only to hosts in the base domain.
			if (!TextUtils.isEmpty(FabEnvironment.reqAuth()) && FabUtils.isHostInDomain(method.getURI().getHost(), FabEnvironment.baseDomain())) {
				method.setHeader("Authorization", FabEnvironment.reqAuth());
			}

			// These are set after the defaults, and setHeader replaces, so a caller can override
			// Content-type, User-Agent or Authorization.
			if (headerParams != null) {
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
			// A POST sends the parameters as a form, and a GET in its query string.
			if (nvps != null && !nvps.isEmpty()) {
				// For a GET, "/list?p=1" with q=2 becomes "/list?p=1&q=2". HashMap iteration
				// leaves the parameter order unspecified.
				if (method instanceof HttpPost)
					((HttpPost) method).setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				else
					method.setURI(new URI(relativePath + (relativePath.contains("?") ? "&" : "?") + URLEncodedUtils.format(nvps, "UTF-8")));
			}

			// Reached only when headerParams changed Content-type to application/json, since the
			// default set above is form encoding, so getFirstHeader is never null here. The body
			// then becomes the raw UTF-8 bytes of the "data" parameter, replacing the form entity,
			// and no other parameter goes into the body.
			if ("application/json".equalsIgnoreCase(method.getFirstHeader("Content-type").getValue()) && nvps != null && !nvps.isEmpty() && method instanceof HttpPost) {
				int iLen = nvps.size();
				for (int i = 0; i < iLen; i++) {
					if ("data".equalsIgnoreCase(nvps.get(i).getName())) {
						((HttpPost) method).setEntity(new ByteArrayEntity(nvps.get(i).getValue().getBytes("UTF8")));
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
