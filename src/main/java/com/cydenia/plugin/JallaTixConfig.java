/*
 * Handles two actions whose params is a JSON object. sendConfigRequest builds a ConfigPostRequest
 * and submits it to the shared scheduler, and updateConfig passes the object to the config module
 * and answers OK.
 */
package com.cydenia.plugin;

import com.jallatix.android.JallaTixConfigModule;
import com.cydenia.PriorityTaskScheduler;
import com.cydenia.request.BaseRequest;
import com.cydenia.request.ConfigPostRequest;

import org.json.JSONObject;

public class JallaTixConfig extends CorePlugin {

	@Override
	public final void execute(String action, String params, CydeNiaCallbackContext callback) {
		try {
			JSONObject json = new JSONObject(params);
			if ("sendConfigRequest".equals(action)) {
				// responseHeaders may be absent and charset defaults to UTF-8; any other missing
				// key throws and ends in ERROR_RESULT.
				ConfigPostRequest request = new ConfigPostRequest(callback, json.getString("url"),
						json.getJSONObject("head"), json.getString("data"), json.getInt("priorityLevel"),
						json.getBoolean("isNeedResponse"), json.getInt("timeOut"),
						BaseRequest.arrayToEmptyObject(json.optJSONArray("responseHeaders")),
						json.optString("charset", "UTF-8"));
				PriorityTaskScheduler.getInstance().submit(request);
			} else if ("updateConfig".equals(action)) {
				JallaTixConfigModule.getInstance().updateConfig(json);
				callback.sendResult(OK_RESULT);
			} else {
				callback.sendResult(INVALID_ACTION_RESULT);
			}
		} catch (Exception e) {
			callback.sendResult(ERROR_RESULT);
		}
	}
}
