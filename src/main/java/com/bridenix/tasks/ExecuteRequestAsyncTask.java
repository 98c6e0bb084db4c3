/*
 * Runs one HTTP request off the main thread and hands the parsed JSON response to a
 * TaskCompleteListener on the main thread. Callers set method, headers, parameters and listener
 * before executeTask; doInBackground sends them through FabHttpConnection and parses the result
 * with FabResponseParser. Any failure, no network included, cancels the task, so the listener is
 * called from onCancelled instead of onPostExecute, and getErrMsg then holds the reason.
 */
package com.bridenix.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.bridenix.config.FabApplication;
import com.bridenix.config.FabUtils;
import com.bridenix.connection.FabHttpConnection;
import com.bridenix.listener.TaskCompleteListener;
import com.bridenix.parsers.FabResponseParser;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class ExecuteRequestAsyncTask extends AsyncTask<String, Void, JSONObject> {
    private static final String TAG = "FabAndroid";
    private String method;
    private HashMap<String, String> headers;
    private HashMap<String, String> parameters;
    private TaskCompleteListener taskCompleteListener;
    private String errMsg;
    /**
     * Set only by onPostExecute, so onCancelled on a task that never completed passes the listener
     * null; the local of the same name in doInBackground does not touch it.
     */
    JSONObject jsonResponse;

    /**
     * Constructor for specifying the connection method
     */
    public ExecuteRequestAsyncTask(String method) {
        this.method = method;
        // Kept when the request succeeds; each failure path below replaces it.
        errMsg = "Oops";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... url) {
        FabHttpConnection fabHttpConnection = new FabHttpConnection();
        JSONObject jsonResponse = null;
        String currentUrl;
        try {
            // The first non-null URL whose request succeeds returns at once; null entries are
            // skipped, and executeTask passes a single URL.
            for (int i = 0, size = url.length; i < size; i++) {
                currentUrl = url[i];
                try {
                    FabResponseParser parser = new FabResponseParser();

                    // cancel(false) does not end the loop, but isCancelled() is then true, so any
                    // later URL takes this same branch.
                    if (isCancelled() || !FabUtils.checkInternetConnection()) {
                        errMsg = "No Network Connection!";
                        cancel(false);
                    } else {
                        if (currentUrl != null) {
                            FabUtils.log(TAG, currentUrl);

                            InputStream result = fabHttpConnection.executeRequest(currentUrl, headers, parameters, method);

                            jsonResponse = parser.parseJSONResponse(result);
                            // parseJSONResponse returns null for an unparseable body, so toString
                            // throws here and the catch below cancels the task.
                            FabUtils.log(TAG, jsonResponse.toString());
                            return jsonResponse;
                        }
                    }
                } catch (Exception e) {
                    errMsg = "We had a problem. Please Refresh.";
                    cancel(false);
                }
            }
        } catch (Exception e) {
            errMsg = "We had a problem. Please Refresh.";
            cancel(false);
        } finally {

            // Runs on every exit path, including the return above, closing expired connections of
            // the shared client.
            FabApplication.getHTTPClient().getConnectionManager().closeExpiredConnections();
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject jsonResponse) {
        if (null != taskCompleteListener) {
            // The argument is typed JSONObject, so the Object overload is called; it is null when
            // every URL was null.
            taskCompleteListener.onTaskComplete(jsonResponse);
            this.jsonResponse = jsonResponse;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (null != taskCompleteListener) {
            // After cancel, AsyncTask calls this instead of onPostExecute, so it is the listener's
            // only notice of a failure.
            taskCompleteListener.onTaskComplete(jsonResponse);
        }
    }

    /**
     * Gets the Task Complete Listener
     */
    public TaskCompleteListener getTaskCompleteListener() {
        return taskCompleteListener;
    }

    /**
     * Sets the task complete listener
     */
    public void setTaskCompleteListener(TaskCompleteListener taskCompleteListener) {
        this.taskCompleteListener = taskCompleteListener;
    }

    /**
     * Gets the error message
     */
    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Sets the headers
     */
    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Sets the parameters
     */
    public void setParameters(HashMap<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Executes task in parallel
     */
    @SuppressLint("NewApi")
    public void executeTask(String requestUrl) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
            // executor lets several requests run concurrently.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
        } else {
            execute(requestUrl);
        }
    }
}
