/*
 * Wraps an ad core object that is loaded and called only through reflection. Subclasses name the
 * core class, initAd loads that class and builds one instance, and later calls go through
 * invokeMethod. Failures are printed rather than thrown, so the stored class or instance can stay
 * null.
 */
package com.jallatix.android;

import android.content.Context;

abstract class AsauAdBase {
	
	// 广告Core类
	private AsauClass.DexClass mAdClass = null;
	// 广告Core类实例
	private Object mAdInstance = null;
	// 上下文
	protected Context mContext = null;

	abstract String getExternalClassPath();

	abstract String getCoreClassPath();

	/**
	 * 初始化广告类
	 * 
	 * @param argTypes
	 *            参数类型
	 * @param args
	 *            参数值
	 */
	protected void initAd(Context context, Class<?>[] argTypes,
			Object[] args) {
		mContext = context;
		
		// 设置广告类实例
		initAdClass(context);

		// This must run after initAdClass. If loading failed, mAdClass is null, and the
		// NullPointerException raised here is caught and printed, which leaves mAdInstance null.
		newInstance(context, argTypes, args);
	}
	
	/**
	 * 创建广告实例
	 * @param argTypes 参数类型
	 * @param args 参数值
	 */
	private void newInstance(Context context, Class<?>[] argTypes, Object[] args) {
		try {
			mAdInstance = mAdClass.newInstance(argTypes, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置广告类实例
	 */
	private void initAdClass(Context context) {
		if (JallaTixAppInfo.sAppContext == null) {
			JallaTixManager.getInstance().initJallaTixManager(context, JallaTixAppInfo.publisherID);
		}
		
		try {
			mAdClass = AsauClass.getInstance(context).getCoreClass(
					getCoreClassPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取广告类实例
	 */
	protected Object getAdInstance() {
		return mAdInstance;
	}

	/**
	 * 调用方法
	 * @param methodName 方法名
	 * @param argTypes 参数类型
	 * @param args 参数值
	 */
	protected Object invokeMethod(String methodName, Class<?>[] argTypes,
			Object... args) {
		try {
			return mAdClass.invoke(methodName, argTypes, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached whenever the lookup or the call throws, so callers read null as a failed call.
		return null;
	}
}
