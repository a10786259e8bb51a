package com.jallatix.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.jallatix.android.JallaTixAdBanner;
import com.jallatix.android.JallaTixAdBannerListener;
import com.jallatix.android.JallaTixManager;

/**
 * An app screen that starts the SDK and shows a banner, printing each listener call.
 */
public class ExampleActivity extends Activity implements JallaTixAdBannerListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JallaTixManager.getInstance().initJallaTixManager(this, "Pub-ID");
		FrameLayout layout = new FrameLayout(this);
		JallaTixAdBanner banner = new JallaTixAdBanner(this);
		banner.setJallaTixAdBannerListener(this);
		layout.addView(banner.getAdView());
		setContentView(layout);
	}

	public void onJallaTixBannerShow(JallaTixAdBanner adBanner) {
		System.out.println("listener: onJallaTixBannerShow");
	}

	public void onJallaTixBannerError(JallaTixAdBanner adBanner) {
		System.out.println("listener: onJallaTixBannerError");
	}

	public void onJallaTixBannerClick(JallaTixAdBanner adBanner) {
		System.out.println("listener: onJallaTixBannerClick");
	}

	public void onJallaTixBannerClose(JallaTixAdBanner adBanner) {
		System.out.println("listener: onJallaTixBannerClose");
	}

	public void onJallaTixBannerHide(JallaTixAdBanner adBanner) {
		System.out.println("listener: onJallaTixBannerHide");
	}

	public void onJallaTixBannerPopupWindow(JallaTixAdBanner adBanner) {
		System.out.println("listener: onJallaTixBannerPopupWindow");
	}

	public void onJallaTixBannerHideWindow(JallaTixAdBanner adBanner) {
		System.out.println("listener: onJallaTixBannerHideWindow");
	}
}
