/*
 * Public poster ad facade that names JallaTixAdCorePoster as both the core and the external class.
 * It forwards each call to AsauAdBase as a method name, parameter types and arguments. The
 * developer listener is wrapped so the core can call its callbacks by name.
 */
package com.jallatix.android;

import android.content.Context;

public final class JallaTixAdPoster extends AsauAdBase {


	@Override
	final String getExternalClassPath() {
		return "com.jallatix.android.JallaTixAdCorePoster";
	}

	@Override
	final String getCoreClassPath() {
		return "com.jallatix.android.JallaTixAdCorePoster";
	}

	/**
	 * 创建MobiSageAdPoster视图
	 */
	public JallaTixAdPoster(Context context) {
		// The Class array must match the core constructor's parameter list.
		initAd(context, new Class<?>[] { Context.class },
				new Object[] { context });
	}
	
	/**
	 * 展示广告
	 */
	public final void show() {
		invokeMethod("show", null);
	}

	/**
	 * 展示广告
	 */
	public final void show(Context activity) {
		invokeMethod("show", new Class<?>[] { Context.class },
				new Object[] { activity });
	}

	/**
	 * <ul>
	 * 设置广告请求的回调监听器来通知开发者广告请求的状态<br>
	 * 此方法可以获取广告请求成功、失败等状态。
	 * </ul>
	 * 
	 * @param listener
	 *            广告请求的回调监听器
	 */
	public final void setJallaTixAdPosterListener(JallaTixAdPosterListener listener) {
		// The wrapper is passed as Object, matching the core setter's parameter type.
		invokeMethod("setJallaTixAdPosterListener",
				new Class<?>[] { Object.class },
				new Object[] { new MyCorePosterListener(listener) });
	}

	/**
	 * <ul>
	 * 析构MobiSageadView，在了结束退出时最好使用该方法，避免造成相应的问题。
	 * </ul>
	 */
	public final void destroyAdView() {
		invokeMethod("destroyAdView",
				null);
	}

	private class MyCorePosterListener {

		private JallaTixAdPosterListener listener;

		public MyCorePosterListener(JallaTixAdPosterListener listener) {
			this.listener = listener;
		}

		public void onJallaTixPosterPreShow() {
			// Each callback passes straight through; a null listener throws NullPointerException
			// on the first callback.
			listener.onJallaTixPosterPreShow();
		}

		public void onJallaTixPosterError() {
			listener.onJallaTixPosterError();
		}

		public void onJallaTixPosterClick() {
			listener.onJallaTixPosterClick();
		}

		public void onJallaTixPosterClose() {
			listener.onJallaTixPosterClose();
		}
	}
}
