/*
 * Public splash facade that passes the context, layout view and orientation to
 * JallaTixAdCoreSplash through AsauAdBase and forwards later calls by method name. The developer
 * listener is wrapped in an object whose declared methods the core calls by reflection.
 */
package com.jallatix.android;

import android.content.Context;
import android.view.View;

/**
 * <ul>
 * <p>
 * <strong>开屏广告调用类</strong>
 * </p>
 * <p>
 * <strong>SDK广告类型</strong>
 * </p>
 * <li>该类为开屏广告</li>
 * </ul>
 */
public final class JallaTixAdSplash extends AsauAdBase {

	/**
	 * 开屏竖屏显示广告时使用
	 */
	public static final byte ORIENTATION_PORTRAIT = 1;

	/**
	 * 开屏横屏显示广告时使用
	 */
	public static final byte ORIENTATION_LANDSCAPE = 2;

	@Override
	final String getExternalClassPath() {
		return "com.jallatix.android.JallaTixAdCoreSplash";
	}

	@Override
	final String getCoreClassPath() {
		return "com.jallatix.android.JallaTixAdCoreSplash";
	}

	/**
	 * 创建MobiSageAdView视图
	 */
	public JallaTixAdSplash(Context context, View layoutView, byte orientation) {
		// byte.class matches the core constructor's primitive parameter, and reflection unboxes
		// the boxed Byte in the argument array.
		initAd(context, new Class<?>[] { Context.class, View.class, byte.class },
				new Object[] { context, layoutView, orientation });
	}

	/**
	 * <ul>
	 * 析构MobiSageadView，在了结束退出时最好使用该方法，避免造成相应的问题。
	 * </ul>
	 */
	public final void destroyAdView() {
		invokeMethod("destroyAdView", null);
	}

	public final void setJallaTixAdSplashListener(JallaTixAdSplashListener listener) {
		// The wrapper is passed as Object, matching the core setter's parameter type.
		invokeMethod("setJallaTixAdSplashListener",
				new Class<?>[] { Object.class },
				new Object[] { new MyCoreSplashListener(listener) });
	}
	
	/**
	 * The core looks these methods up with getDeclaredMethod on this class, so their names must
	 * stay exactly as the core calls them.
	 */
	private class MyCoreSplashListener {
		private JallaTixAdSplashListener listener;
		public MyCoreSplashListener(JallaTixAdSplashListener listener) {
			this.listener = listener;
		}
		
		/**
		 * The click callback stops here, so the developer listener never receives clicks.
		 */
		public void onJallaTixSplashClick() {
		
		}
		
		public void onJallaTixSplashClose() {
			listener.onJallaTixSplashClose();
		}
		
		public void onJallaTixSplashError() {
			listener.onJallaTixSplashError();
		}
		
		public void onJallaTixSplashShow() {
			listener.onJallaTixSplashShow();
		}
	}
}
