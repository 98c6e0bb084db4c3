/*
 * Reads a server response stream into text and a JSONObject, then pulls single fields out of such
 * an object: error and success messages, a login-error flag, an app-expiry URL and an upgrade
 * flyer. The extractors catch lookup failures and return a fallback instead of throwing, so
 * callers test for an empty string, false or null rather than handling JSONException.
 */
package com.bridenix.parsers;

import android.os.Bundle;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class FabResponseParser {

    static int fileName = 10;

    /**
     * Parses json object for error message
     */
    public String getResponseError(JSONObject jsonResponse) {
        String error = "";
        if (null != jsonResponse) {
            try {
                // A missing "err_msg" key throws here and leaves the empty string, which callers
                // read as no error.
                error = jsonResponse.getString("err_msg");
            } catch (JSONException e) {
            }
        }

        return error;
    }

    /**
     * Parses json to check if there has been a login error
     */
    public boolean getLoginError(JSONObject jsonResponse) {
        boolean loginError = false;
        try {
            // A missing or non-boolean "login_err" leaves false, so absence counts as no login
            // error.
            loginError = jsonResponse.getBoolean("login_err");
        } catch (JSONException e) {
            // Do Nothing
        }

        return loginError;
    }

    /**
     * parse success message out of json response sent by server
     */
    public String getSuccessMessage(JSONObject jsonResponse) {
        String successMessage = "";
        try {
            // Catching Exception rather than JSONException also turns a null response into the
            // empty string.
            successMessage = jsonResponse.getString("success_msg");
        } catch (Exception e) {
            // No success message present
        }

        return successMessage;
    }

    /**
     * Converts stream to string
     */
    public String convertStreamToString(InputStream is) {
        String response = "";
        if (is != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;

            try {
                // An IOException mid-read ends the loop but keeps the lines already appended, so a
                // partial body can be returned.
                while ((line = reader.readLine()) != null) {
                    // Every line, the last one included, gets a trailing newline, so a body of "a"
                    // and "b" comes back as "a\nb\n".
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                // Do Nothing
            } finally {
                try {
                    // The stream is closed on both the normal and the failed path, so callers
                    // cannot read it again.
                    is.close();
                } catch (IOException e) {
                    // Do Nothing
                }
            }

            response = sb.toString();
        }
        return response;
    }

    /**
     * Parses JSON Response from the stream
     */
    public JSONObject parseJSONResponse(InputStream is) {
        String response = convertStreamToString(is);

        JSONObject jObject = null;
        if (response != null) {
            try {
                // A null stream becomes the empty string, which fails to parse, so null is
                // returned for both a missing and a malformed body.
                jObject = new JSONObject(response);
            } catch (JSONException e) {
                // Do Nothing
            }
        }
        return jObject;
    }

    /**
     * Checks for app expiry in json response
     */
    public static String checkAppExpired(JSONObject jsonResponse) {
        String url = null;

        try {
            // getJSONObject throws when "app_expired_data" is absent, and getString throws when it
            // has no "url", so both cases return null.
            JSONObject jsonObject = jsonResponse.getJSONObject("app_expired_data");

            if (jsonObject != null) {
                url = jsonObject.getString("url");
            }
        } catch (JSONException e) {
            // do nothing
        }

        return url;
    }

    /**
     * parses flyer response
     */
    public static Bundle getUpgradeFlyerResponse(JSONObject jsonResponse) {
        Bundle flyer = null;
        if (null != jsonResponse && jsonResponse.has("update_flyer_text")) {
            try {
                JSONObject flyerResponse = jsonResponse.getJSONObject("update_flyer_text");
                // The Bundle exists before the three reads, so if "text", "url" or "icon_url" is
                // missing the caught exception leaves a Bundle holding only the keys stored before
                // it, not null.
                flyer = new Bundle();
                flyer.putCharSequence("text", Html.fromHtml(flyerResponse.getString("text")));
                flyer.putString("url", flyerResponse.getString("url"));
                flyer.putString("icon_url", flyerResponse.getString("icon_url"));
            } catch (Exception e) {
                // Do Nothing
            }
        }

        return flyer;
    }
}
