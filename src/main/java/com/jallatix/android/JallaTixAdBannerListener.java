package com.jallatix.android;

/**
 * The banner's events, each with the banner it came from.
 */
public interface JallaTixAdBannerListener {
	void onJallaTixBannerShow(JallaTixAdBanner adBanner);

	void onJallaTixBannerError(JallaTixAdBanner adBanner);

	void onJallaTixBannerClick(JallaTixAdBanner adBanner);

	void onJallaTixBannerClose(JallaTixAdBanner adBanner);

	void onJallaTixBannerHide(JallaTixAdBanner adBanner);

	void onJallaTixBannerPopupWindow(JallaTixAdBanner adBanner);

	void onJallaTixBannerHideWindow(JallaTixAdBanner adBanner);
}
