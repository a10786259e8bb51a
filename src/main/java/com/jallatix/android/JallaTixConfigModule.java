/*
 * Lazily created singleton holding the latest JSON configuration. updateConfig replaces the whole
 * object, getValue reads one top-level key, and destroy drops both the object and the singleton,
 * so the next getInstance starts empty.
 */
package com.jallatix.android;

import org.json.JSONObject;

/********************
 * 配置信息解析
 */
public final class JallaTixConfigModule {
	/*************
	 * 单例模式
	 */
	private static JallaTixConfigModule sInstance;
	public static JallaTixConfigModule getInstance() {
		if (sInstance == null) {
			sInstance = new JallaTixConfigModule();
		}
		return sInstance;
	}
	
	public final void destroy(){
		mConfigMap = null;
		sInstance = null;
	}
	
	/************
	 * 配置参数对象
	 */
	private JSONObject mConfigMap;

	private JallaTixConfigModule() {
	}

	/*****************
	 * 更新配置信息
	 */
	public final void updateConfig(JSONObject json) {
		// A null argument is ignored and the previous configuration stays.
		if (json != null) {
			mConfigMap = json;
		}
	}

	/****************
	 * 获取配置项
	 */
	public final Object getValue(String key) {
		if (mConfigMap != null) {
			return mConfigMap.opt(key);
		} else {
			return null;
		}
	}

}
