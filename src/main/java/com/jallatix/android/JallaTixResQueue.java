/*
 * Tracks a batch of resource downloads for one ad slot. The constructor pairs each url with a
 * local path and marks items whose file already exists as succeeded. start submits a download
 * request for each remaining item, and completions come back through setQueueItem. Once every item
 * has an outcome, sendResult reports a url-to-success map with the slot id to the callback. If
 * everything was cached, start reports at once.
 */
package com.jallatix.android;

import com.cydenia.PriorityTaskScheduler;
import com.cydenia.request.ResQueueDownloadRequest;
import com.cydenia.plugin.CorePlugin;
import com.cydenia.plugin.CydeNiaCallbackContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/********************
 * 资源下载类
 */
public class JallaTixResQueue {

    private final static class QueueItem{

        /**
         * mSuccess stays null when the file is absent; null means no outcome yet, which differs
         * from false.
         */
        public QueueItem(String url, String local){
            mUrl = url;
            mLocal = local;
            File file = new File(local);
            if(file.exists()){
                mSuccess = true;
                // A cached file gets its modification time set to now.
                file.setLastModified(System.currentTimeMillis());
            }
        }

        public String mUrl;
        public String mLocal;
        public Boolean mSuccess;
    }

    private Object mLockObject = new Object();
    
    private CydeNiaCallbackContext mCallbackContext;

    private String mSlotId;
    
    private ArrayList<QueueItem> mQueue = new ArrayList<QueueItem>(8);

    public JallaTixResQueue (CydeNiaCallbackContext callbackContext,String slotId, JSONObject relations) throws JSONException{
        mCallbackContext = callbackContext;
        mSlotId = slotId;

        // Each key of relations is a url and its value is the local path.
        Iterator<?> keys = relations.keys();
        while (keys.hasNext()) {
            String url = keys.next().toString();
            String path = relations.getString(url);
            QueueItem item = new QueueItem(url, path);
            mQueue.add(item);
        }
    }

    public void start(){
        boolean allCached = true;
        for (QueueItem item : mQueue) {
            // Items are only ever true or null at this point, because the constructor sets only
            // true.
            if (item.mSuccess == null
                    || !item.mSuccess) {
                allCached = false;
                ResQueueDownloadRequest request = new ResQueueDownloadRequest(this,item.mUrl, item.mLocal);
                PriorityTaskScheduler.getInstance().submit(request);
            }
        }
        if(allCached){
            sendResult();
        }
    }

    /**
     * Result shape is [slotId, {url: success}], e.g. ["slot1", {"u1": true, "u2": false}], sent
     * with status 1. The immediate call from start happens outside the lock.
     */
    private void sendResult(){
        JSONArray jsonParams = new JSONArray();
        JSONObject result = new JSONObject();
        try {
            for (QueueItem item : mQueue) {
                result.put(item.mUrl, item.mSuccess);
            }
            jsonParams.put(mSlotId);
            jsonParams.put(result);
        } catch (JSONException e) {
            // sendStatus below runs in this case too.
            mCallbackContext.sendResult(CorePlugin.ERROR_RESULT);
        }
        mCallbackContext.sendStatus(1, jsonParams);
    }
    
    public void setQueueItem(String url, boolean success){
        // The lock serializes concurrent completions. JSON keys are unique, so at most one item
        // matches the url.
        synchronized(mLockObject) {
            boolean ready = true;
            for (QueueItem item : mQueue) {
                if(item.mUrl.equals(url)){
                    item.mSuccess = success;
                }

                // ready stays true only if every item has a non-null outcome; with three items
                // where one is still pending, ready is false.
                ready &= item.mSuccess != null;
            }

            if (ready) {
                sendResult();
            }
        }
    }
}
