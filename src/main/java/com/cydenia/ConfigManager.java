package com.cydenia;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which core page version to load, where its page lies, and which versions came up. The state of
 * each version is kept across starts.
 */
public final class ConfigManager {

	/**
	 * The core version and the folder holding one sub-folder per version with its index.html.
	 */
	public static class Config {
		public static String sTestUrl;

		protected String version;
		protected String pageRoot;
	}

	private static final String PREFS = "CydeNiaConfig";
	private static final String READY_VERSION = "readyVersion";
	private static ConfigManager instance;

	private final Config config;
	private final SharedPreferences prefs;

	public static ConfigManager init(Context context, Config config) {
		instance = new ConfigManager(context, config);
		return instance;
	}

	public static ConfigManager getInstance() {
		return instance;
	}

	public static void resetInstance() {
		instance = null;
	}

	private ConfigManager(Context context, Config config) {
		this.config = config;
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The configured version, unless it failed to come up before; then the fallback.
	 */
	public String getVersion() {
		if (!prefs.getBoolean(stateKey(config.version), true)) {
			return getFallbackVersion();
		}
		return config.version;
	}

	public String getHtmlPath(String version) {
		return config.pageRoot + version + "/index.html";
	}

	public void setVersionState(String version, boolean ready) {
		SharedPreferences.Editor editor = prefs.edit().putBoolean(stateKey(version), ready);
		if (ready) {
			editor.putString(READY_VERSION, version);
		} else if (version != null && version.equals(prefs.getString(READY_VERSION, null))) {
			editor.remove(READY_VERSION);
		}
		editor.commit();
	}

	/**
	 * The last version that came up, else the configured one.
	 */
	public String getFallbackVersion() {
		return prefs.getString(READY_VERSION, config.version);
	}

	private static String stateKey(String version) {
		return "state_" + version;
	}
}
