/*
 * Central initializer and event forwarder. On first initialization it fills app metadata, sets up
 * the plugin bridge with resources, and pushes a "business" JSON description and the current
 * network type to the JS side. Each track method first makes sure initialization has happened,
 * then forwards its event through notifyJs. destroy tears down the bridge, configuration, sensor
 * module and singleton.
 */
package com.jallatix.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cydenia.DeviceInfo;
import com.cydenia.PluginBridgeManager;
import com.cydenia.WebViewRegistry;
import com.cydenia.util.AdvItemManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class JallaTixCoreManager {

	/*****************
	 * 单例模式
	 */
	private static JallaTixCoreManager sInstance;

	public static JallaTixCoreManager getInstance() {
		if (sInstance == null) {
			sInstance = new JallaTixCoreManager();
		}
		return sInstance;
	}

	/**************
	 * 是否已初始化
	 */
	private boolean mIsInit = false;

	private JallaTixCoreManager() {

	}

	public final void initJallaTixManager(Context context, String publisherID) {

		if (publisherID != null) {
			// Normalizes the id, e.g. " AbC " becomes "abc".
			publisherID = publisherID.trim().toLowerCase();
		}
		// Only a non-empty id overwrites sAppKey and is stored under "pid" in the private
		// "JallaTix" preferences. commit writes synchronously. An empty or null id keeps any
		// earlier sAppKey.
		if (!TextUtils.isEmpty(publisherID)) {
			JallaTixAppInfo.sAppKey = publisherID;
			// 保存appkey到本地
			SharedPreferences preferences = context.getSharedPreferences(
					"JallaTix", Context.MODE_PRIVATE);
			SharedPreferences.Editor edt = preferences.edit();
			edt.putString("pid", publisherID);
			edt.commit();
		}
		initJallaTixManager(context);
	}

	final void initJallaTixManager(Context context) {
		// Runs once per singleton. destroy clears the singleton, so a later getInstance gets a
		// fresh object whose flag is false.
		if (!mIsInit) {
			mIsInit = true;
			/***************
			 * 初始化APP参数信息
			 */
			JallaTixAppInfo.initJallaTixInfo(context.getApplicationContext());

			JallaTixResources res = new JallaTixResources(
					context.getApplicationContext());
			PluginBridgeManager.getInstance().init(context, res);
			WebViewRegistry.activityClass = JallaTixActivity.class;

			// cydeNiaVersion and baseVersion both carry SDK_Version_Small. A JSONException is
			// swallowed, so whatever fields were already put are still sent.
			JSONObject json = new JSONObject();
			try {
				json.put("cydeNiaVersion", JallaTixEnviroment.SDK_Version_Small);
				json.put("appKey", JallaTixAppInfo.sAppKey);
				json.put("sdkVersion", JallaTixEnviroment.SDK_Version);
				json.put("baseVersion", JallaTixEnviroment.SDK_Version_Small);
				json.put("platform", JallaTixEnviroment.SDK_PLATFORM);
				json.put("appName", JallaTixAppInfo.sAppName);
				json.put("clientType", JallaTixEnviroment.SDK_CLIENTTYPE);
				json.put("oemId", JallaTixEnviroment.SDK_OEM_ID);
				json.put("currentVersion", JallaTixAppInfo.sAppVersion);
				json.put("channel", JallaTixAppInfo.sChannel);
				json.put("appUniqueId", JallaTixAppInfo.sPackageName);
				json.put("appDisplayName", JallaTixAppInfo.sAppName);
				json.put("language", Locale.getDefault().getLanguage());
			} catch (JSONException e) {
			}

			// The business payload goes out before the network state message.
			PluginBridgeManager.getInstance().notifyJs("business", json);
			PluginBridgeManager
					.getInstance()
					.notifyJs(
							"networkStateChanged",
							DeviceInfo.peekInstance()
									.getNetworkType());
		}
	}

	/*****************
	 * 销毁所有资源
	 */
	final void destroy() {
		AdvItemManager.getInstance().unregister("cydenia_download",
				mJallaTixManagerObserver);
		AdvItemManager.getInstance().reset();

		PluginBridgeManager.getInstance().destroy();
		JallaTixConfigModule.getInstance().destroy();
		JallaTixSensorModule.destroy();
		// After this, getInstance builds a new manager; resetting mIsInit matters only to callers
		// still holding the old reference.
		sInstance = null;
		mIsInit = false;
	}
	
	
	private AdvItemManager.Observer mJallaTixManagerObserver;
	
	
	/**
	 * App_Launching_Event sends "active" and App_Terminating_Event sends "resign".
	 * App_Customer_Event (0) or any other value only triggers initialization.
	 */
	public final void trackSystemEvent(Activity context, String publisherId, int systemEvent) {
		initJallaTixManager(context, publisherId);
		switch (systemEvent) {
		case JallaTixEnviroment.App_Launching_Event:
			PluginBridgeManager.getInstance().notifyJs("fireDocumentEvent",
					"active");
			break;
		case JallaTixEnviroment.App_Terminating_Event:
			PluginBridgeManager.getInstance().notifyJs("fireDocumentEvent",
					"resign");
			break;
		default:
			break;
		}
	}

	/**
	 * Name and data are wrapped as {"name": ..., "data": ...} and sent under an empty message
	 * name.
	 */
	public final void trackCustomEvent(Activity context, String publicId,
			String serviceName, String serviceData) {
		initJallaTixManager(context, publicId);
		JSONObject json = new JSONObject();
		try {
			json.put("name", serviceName);
			json.put("data", serviceData);
		} catch (Exception e) {
		}
		PluginBridgeManager.getInstance().notifyJs("", json);
	}

	/**
	 * Same as trackCustomEvent but the JSON carries only "data".
	 */
	public final void trackStreamEvent(Activity context, String publicId,
			String serviceData) {
		initJallaTixManager(context, publicId);
		JSONObject json = new JSONObject();
		try {
			json.put("data", serviceData);
		} catch (Exception e) {
		}
		PluginBridgeManager.getInstance().notifyJs("", json);
	}
}
