/*
 * Obtains a GCM registration token on the IntentService worker thread, posts it to the server,
 * subscribes it to each topic in TOPICS, then broadcasts REGISTRATION_COMPLETE locally.
 * FabInstanceIDListenerService starts it whenever the token is refreshed. The server post runs
 * asynchronously through ExecuteRequestAsyncTask, so the token-sent preference is set true only
 * later, by gcmRegisterCompleteListener, while a failure in getting the token or subscribing sets
 * it false at once.
 */
package com.bridenix.services;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.bridenix.R;
import com.bridenix.config.FabSharedPrefs;
import com.bridenix.config.FabUtils;
import com.bridenix.helpers.FabHelper;
import com.bridenix.listener.TaskCompleteListener;
import com.bridenix.parsers.FabResponseParser;
import com.bridenix.tasks.ExecuteRequestAsyncTask;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    private static final String TAG = "FabAndroid";
    /**
     * Each entry becomes a "/topics/" subscription, here "/topics/global".
     */
    private static final String[] TOPICS = {"global"};


    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(this);

        Log.e(TAG, "Registration Intent");
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken may block on the network, which is possible here because onHandleIntent
            // runs off the main thread; if it throws, the post and the subscriptions are skipped.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            FabUtils.log(TAG, "GCM Sender ID: " + getString(R.string.gcm_defaultSenderId));
            Log.v(TAG, "GCM Registration Token received");

            // This only starts the request and returns; whether the server accepted the token is
            // recorded later by gcmRegisterCompleteListener.
            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Mark the token as not sent so it gets sent again later.
            FabSharedPrefs.setTokenSentToServer(false);
        }
        // Notify that registration has completed.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        // The intent carries no extras and is sent after success and failure alike, so it signals
        // only that the attempt ended.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Sends the registration token to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        registerOnServer(token);
    }

    /**
     * Static, so every registration request shares it. A null result, which a cancelled or failed
     * task passes, leaves the flag unchanged; a JSONObject with an empty or absent "err_msg" marks
     * the token as sent.
     */
    private static TaskCompleteListener gcmRegisterCompleteListener = new TaskCompleteListener() {

        @Override
        public void onTaskComplete(Object object) {
            if (object == null || !(object instanceof JSONObject)) {
                return;
            }

            JSONObject jsonResponse = (JSONObject) object;
            FabResponseParser errorParser = new FabResponseParser();
            String err = errorParser.getResponseError(jsonResponse);
            if (TextUtils.isEmpty(err)) {
                FabSharedPrefs.setTokenSentToServer(true);
                FabUtils.log(TAG, "Token Sent to Server successfully");
            }
        }

        @Override
        public void onTaskComplete(String result) {
            // ExecuteRequestAsyncTask's callbacks pass a JSONObject-typed value, which selects the
            // Object overload, so they do not reach this one.
            return;
        }
    };

    public static void registerOnServer(String token) {
        FabUtils.log(TAG, "Receieved token");
        ExecuteRequestAsyncTask executeRequestAsyncTask = new ExecuteRequestAsyncTask("POST");
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Defaults go in first, so the "device_token" put below replaces any default of the same
        // name.
        FabHelper.setDefaultPostParams(parameters);
        parameters.put("device_token", token);
        executeRequestAsyncTask.setParameters(parameters);
        executeRequestAsyncTask.setTaskCompleteListener(gcmRegisterCompleteListener);
        String qUrl = FabUtils.requestPostUrl(true, "/mobileV4/register-device-token/");
        // executeTask returns immediately; the response reaches gcmRegisterCompleteListener on the
        // main thread.
        executeRequestAsyncTask.executeTask(qUrl);
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // An IOException from any subscription propagates to onHandleIntent, skipping the
            // remaining topics and setting the token-sent flag false.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
