/*
 * Dispatches ad actions. sendAdvRequest submits a SlotPostRequest to the shared scheduler, and
 * sendResQueue starts a resource queue. eventTrigger and bindAdView store an ad item under its
 * slot id and answer OK at once. Unknown actions get INVALID_ACTION_RESULT, and any exception,
 * including a parse error or a missing key, gets ERROR_RESULT.
 */
package com.cydenia.plugin;

import com.jallatix.android.JallaTixEnviroment;
import com.jallatix.android.JallaTixResQueue;
import com.cydenia.PriorityTaskScheduler;
import com.cydenia.util.AdvItemManager;
import com.cydenia.request.BaseRequest;
import com.cydenia.request.SlotPostRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class JallaTixJSAdPlugin extends CorePlugin {

	@Override
	public final void execute(String action, String params, CydeNiaCallbackContext callback) {
		try {
			if ("sendAdvRequest".equals(action)) {
				// Only this action reads params as a JSON object; the other three read it as a
				// JSON array of positional arguments.
				JSONObject json = new JSONObject(params);
				SlotPostRequest request = new SlotPostRequest(callback, json.getString("slotId"),
						json.getString("url"), json.getJSONObject("head"), json.getString("data"),
						json.getInt("priorityLevel"), json.getBoolean("isNeedResponse"), json.getInt("timeOut"),
						BaseRequest.arrayToEmptyObject(json.optJSONArray("responseHeaders")),
						json.optString("charset", "UTF-8"));
				// No reply is sent here; the callback is handed to the request instead.
				PriorityTaskScheduler.getInstance().submit(request);
			} else if ("sendResQueue".equals(action)) {
				JSONArray args = new JSONArray(params);
				JallaTixResQueue resQueue = new JallaTixResQueue(callback, args.getString(0), args
						.getJSONObject(1));
				resQueue.start();
			} else if ("eventTrigger".equals(action)) {
				JSONArray args = new JSONArray(params);
				JallaTixEnviroment.AdvItem info = new JallaTixEnviroment.AdvItem();
				info.mAction = "advEvent";
				info.mSlotId = args.getString(0);
				// Here mData holds an int taken from index 1, whereas bindAdView stores a string,
				// so the same field carries a different type for each action.
				info.mData = args.getInt(1);
				info.mCallback = callback;
				AdvItemManager.getInstance().put(info.mSlotId, info);
				callback.sendResult(OK_RESULT);
			} else if ("bindAdView".equals(action)) {
				JSONArray args = new JSONArray(params);
				JallaTixEnviroment.AdvItem info = new JallaTixEnviroment.AdvItem();
				info.mAction = "advBind";
				info.mSlotId = args.getString(0);
				info.mData = args.getString(1);
				info.mCallback = callback;
				AdvItemManager.getInstance().put(info.mSlotId, info);
				callback.sendResult(OK_RESULT);
			} else {
				callback.sendResult(INVALID_ACTION_RESULT);
			}
		} catch (Exception e) {
			callback.sendResult(ERROR_RESULT);
		}
	}
}
