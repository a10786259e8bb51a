/*
 * Callbacks for a splash's show, error and close events.
 */
package com.jallatix.android;

/**
 * The splash's events.
 */
public interface JallaTixAdSplashListener {
	void onJallaTixSplashShow();

	void onJallaTixSplashError();

	void onJallaTixSplashClose();
}
