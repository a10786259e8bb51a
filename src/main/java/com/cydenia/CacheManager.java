package com.cydenia;

import com.jallatix.android.JallaTixEnviroment;

import java.io.File;

/**
 * Starting it drops the cached files that were not used (touched) within
 * JallaTixEnviroment.JallaTix_Cache_Effective_Time.
 */
public final class CacheManager {
	private static CacheManager instance;

	public static CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	public static void resetInstance() {
		instance = null;
	}

	private CacheManager() {
		if (AppPaths.cacheDir != null) {
			dropExpired(new File(AppPaths.cacheDir), System.currentTimeMillis() - JallaTixEnviroment.JallaTix_Cache_Effective_Time);
		}
	}

	private static void dropExpired(File dir, long oldest) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				dropExpired(file, oldest);
			} else if (file.lastModified() < oldest) {
				file.delete();
			}
		}
	}
}
