package com.cydenia.plugin;

import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;

/**
 * "getLocation": the newest last known location of any provider, or FAIL_RESULT when there is none.
 */
public class CydeNiaLocation extends CorePlugin {

	@Override
	public final void execute(String action, String params, CydeNiaCallbackContext callback) {
		try {
			if ("getLocation".equals(action)) {
				LocationManager manager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
				Location best = null;
				for (String provider : manager.getProviders(true)) {
					Location location = manager.getLastKnownLocation(provider);
					if (location != null && (best == null || location.getTime() > best.getTime())) {
						best = location;
					}
				}
				if (best == null) {
					callback.sendResult(FAIL_RESULT);
				} else {
					JSONObject json = new JSONObject();
					json.put("latitude", best.getLatitude());
					json.put("longitude", best.getLongitude());
					json.put("accuracy", best.getAccuracy());
					json.put("time", best.getTime());
					callback.sendStatus(1, json);
				}
			} else {
				callback.sendResult(INVALID_ACTION_RESULT);
			}
		} catch (Exception e) {
			callback.sendResult(ERROR_RESULT);
		}
	}
}
