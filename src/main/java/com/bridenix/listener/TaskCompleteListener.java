package com.bridenix.listener;

/**
 * Generic interface for a listener waiting for a task to complete	
 */
public interface TaskCompleteListener {
    /**
     * ExecuteRequestAsyncTask calls this overload, passing a JSONObject or null.
     */
    public void onTaskComplete(Object object);
    public void onTaskComplete(String result);
}
