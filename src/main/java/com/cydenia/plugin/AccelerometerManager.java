/*
 * Takes one accelerometer reading per request and gives it to every waiting callback. register
 * queues the callback, attaches the listener at the fastest rate if it is not already attached,
 * and rearms a 60-second timeout. The first sensor event or the timeout sends x/y/z with status 1
 * to all queued callbacks and detaches the listener. All state is static and shared by every
 * caller.
 */
package com.cydenia.plugin;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.cydenia.util.CallbackUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccelerometerManager {

	/**
	 * Guards both delivery paths, so whichever of the event or the timeout fires second does
	 * nothing.
	 */
	private static boolean registered = false;
	private static SensorManager sensorManager;
	private static Handler handler = new Handler();
	/**
	 * Kept between reads, so a timeout sends the last stored values, or an empty object if no
	 * event has ever arrived.
	 */
	private static JSONObject sensorValues = new JSONObject();
	private static ArrayList<CydeNiaCallbackContext> callbacks = new ArrayList<CydeNiaCallbackContext>(4);

	private static SensorEventListener sensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			try {
				sensorValues.put("x", event.values[0]);
				sensorValues.put("y", event.values[1]);
				sensorValues.put("z", event.values[2]);
			} catch (JSONException e) {
			}
			if (registered) {
				sensorManager.unregisterListener(sensorListener);
				for (CydeNiaCallbackContext callback : callbacks) {
					callback.sendStatus(1, sensorValues);
				}
				CallbackUtil.clearCallbacks(callbacks);
				registered = false;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private static Runnable timeoutRunnable = new Runnable() {

		public void run() {
			if (registered) {
				sensorManager.unregisterListener(sensorListener);
				for (CydeNiaCallbackContext callback : callbacks) {
					callback.sendStatus(1, sensorValues);
				}
				CallbackUtil.clearCallbacks(callbacks);
				registered = false;
			}
		}
	};

	public static void register(Context context, CydeNiaCallbackContext callback) {
		if (sensorManager == null) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		}
		boolean isRequestContained = false;
		for (CydeNiaCallbackContext request : callbacks) {
			if (request.equals(callback)) {
				isRequestContained = true;
				break;
			}
		}
		if (!isRequestContained) {
			callbacks.add(callback);
		}
		if (!registered) {
			// On failure every queued callback gets ERROR_RESULT and registered stays false, so
			// the timeout posted below finds nothing to do.
			if (!sensorManager.registerListener(sensorListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST)) {
				sensorManager.unregisterListener(sensorListener);
				for (CydeNiaCallbackContext request : callbacks) {
					request.sendResult(CorePlugin.ERROR_RESULT);
				}
				CallbackUtil.clearCallbacks(callbacks);
			} else {
				registered = true;
			}
		}
		// update timeout
		handler.removeCallbacks(timeoutRunnable);
		// Removing first makes each call push the deadline out; calls at 0 s and 30 s leave one
		// deadline at 90 s.
		handler.postDelayed(timeoutRunnable, 60000);
	}

	public static void unregister() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
			CallbackUtil.clearCallbacks(callbacks);
			handler.removeCallbacks(timeoutRunnable);
			registered = false;
			// Forces the next register to fetch the service again from the context it is given.
			sensorManager = null;
		}
	}

}
