package com.cydenia;

/**
 * The application's directories and package name, set by PluginBridgeManager.init.
 */
public final class AppPaths {
	public static String cacheDir;
	public static String filesDir;
	public static String packageName;

	private AppPaths() {
	}
}
