package com.cydenia.plugin;

import android.os.Handler;
import android.os.Looper;

/**
 * This class is responsible to provide some useful method to MainThread
 * management and interoperation.
 */
public final class MainThread {

	private static MainThread instance;

	private static Handler handler;

	public MainThread() {
		handler = new Handler(Looper.getMainLooper());
	}

	public static MainThread getInstance() {
		if (instance == null) {
			instance = new MainThread();
		}
		return instance;
	}

	public static Handler getHandler() {
		return handler;
	}

	public static boolean isMainThread() {
		return Looper.getMainLooper().equals(Looper.myLooper());
	}
}
