/*
 * Singleton with no state. createInstance builds it once and ignores the context; getInstance
 * returns null until createInstance has run.
 */
package com.jallatix.android;

import android.content.Context;

public class JallaTixDownloadManager {
	private static JallaTixDownloadManager sInstance;

	public static JallaTixDownloadManager createInstance(Context context) {
		if (sInstance == null) {
			sInstance = new JallaTixDownloadManager(context);
		}
		return sInstance;
	}

	private JallaTixDownloadManager(Context context) {

	}

	public void destroy() {

	}

	public static JallaTixDownloadManager getInstance() {
		return sInstance;
	}
}
