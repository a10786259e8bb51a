package com.cydenia;

import android.content.Context;

/**
 * Holds the application context that network work runs under.
 */
public final class ConnectionSettings {
	private static Context context;

	private ConnectionSettings() {
	}

	public static void init() {
		context = null;
	}

	public static void bindContext(Context applicationContext) {
		context = applicationContext;
	}
}
