package com.cydenia.plugin;

import com.cydenia.PluginBridgeManager;
import com.cydenia.util.AdvItemManager;

import org.json.JSONArray;

/**
 * The page says through "ready" [true|false] whether it came up; PluginBridgeManager waits for it.
 */
public class CydeNiaJsManagerPlugin extends CorePlugin {

	@Override
	public final void execute(String action, String params, CydeNiaCallbackContext callback) {
		try {
			if ("ready".equals(action)) {
				boolean ready = new JSONArray(params).getBoolean(0);
				callback.sendResult(OK_RESULT);
				AdvItemManager.getInstance().put(PluginBridgeManager.TAG, Boolean.valueOf(ready));
			} else {
				callback.sendResult(INVALID_ACTION_RESULT);
			}
		} catch (Exception e) {
			callback.sendResult(ERROR_RESULT);
		}
	}
}
