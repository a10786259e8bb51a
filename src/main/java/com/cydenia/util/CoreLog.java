package com.cydenia.util;

import android.util.Log;

/**
 * Debug log of the core: what the bridge loads and dispatches, once init has run.
 */
public final class CoreLog {
	private static final String TAG = "CydeNiaCore";
	private static boolean enabled = false;

	private CoreLog() {
	}

	public static void init() {
		enabled = true;
	}

	public static void log(String message) {
		if (enabled) {
			Log.i(TAG, message);
		}
	}
}
