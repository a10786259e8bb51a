/*
 * Callbacks for a poster's pre-show, error, click and close events.
 */
package com.jallatix.android;

/**
 * The poster's events.
 */
public interface JallaTixAdPosterListener {
	void onJallaTixPosterPreShow();

	void onJallaTixPosterError();

	void onJallaTixPosterClick();

	void onJallaTixPosterClose();
}
