/*
 * Public entry point. initJallaTixManager records the normalized publisher id, then on its first
 * call fills app info and initializes the core manager directly. The track methods instead reach
 * the core manager by reflection on the class returned by getCoreClass. Any exception there is
 * swallowed, so the event is dropped without notice.
 */
package com.jallatix.android;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

public final class JallaTixManager {
	
	/**
	 * Created eagerly. The null check in getInstance matters only after destroy has cleared it.
	 */
	private static JallaTixManager ourInstance = new JallaTixManager();

    public static JallaTixManager getInstance() {
    	if (ourInstance ==null) {
    		ourInstance = new JallaTixManager();
		}
        return ourInstance;
    }

    private JallaTixManager() {
    }
	
	private boolean isInited = false;
	
	private Context mContext = null;

	private static String sPublisherID="";

	/***************
	 * 注册SDK
	 */
	public final void initJallaTixManager(Context context,String publisherID) {

		// Updated on every call, even after initialization, e.g. " XY " becomes "xy", and null or
		// empty becomes "". Only the first call passes it on to the core manager.
		sPublisherID = TextUtils.isEmpty(publisherID) ?"":publisherID.trim().toLowerCase();
		JallaTixAppInfo.publisherID = sPublisherID;

		if (isInited) {
			return;
		}
		isInited = true;

		// The application context is kept, not the caller's context.
		mContext = context.getApplicationContext();

		/** 初始化SDK，加载资源 **/
		JallaTixAppInfo.initJallaTixInfo(mContext);
		loadSdk();
	}

	
	/**************
	 * 加载核心
	 */
	private void loadSdk() {
		JallaTixCoreManager.getInstance().initJallaTixManager(mContext,sPublisherID);
	}
	
	/*****************
	 * 反射调用MobiSageCoreManager函数
	 * 
	 */
	private void invokeManagerMethod(Context context, String funcName,
			Class<?>[] argTypes, final Object... args) {
		Object manager = null;

		AsauClass.DexClass coreClass = null;
		try {
			coreClass = AsauClass.getInstance(context).getCoreClass(
					"com.jallatix.android.JallaTixCoreManager");
		} catch (Exception e) {

		}
		// If the class lookup threw, coreClass is still null here; the resulting
		// NullPointerException is caught, so nothing runs.
		try {
			manager = coreClass.getDeclaredMethod("getInstance").invoke(null);
			// argTypes must match the target's parameter list exactly, e.g. int.class for
			// systemEvent. The int is boxed into args and unboxed by reflection.
			coreClass.getDeclaredMethod(funcName, argTypes).invoke(manager,
					args);
		} catch (Exception e) {

		}
	}
	
	public final void trackSystemEvent(Activity context, String publisherId,int systemEvent) {
		invokeManagerMethod(context, "trackSystemEvent", new Class[] { Activity.class,
				String.class,int.class }, context, publisherId,systemEvent);
	}
	
	public final void trackCustomEvent(Activity context, String publicId,
			String serviceName, String serviceData){
		
		invokeManagerMethod(context, "trackCustomEvent", new Class[] { Activity.class,
				String.class,String.class ,String.class}, context, publicId,serviceName,serviceData);
	}
	
	public final void trackStreamEvent(Activity context, String publicId,
			String serviceData){
		invokeManagerMethod(context, "trackStreamEvent", new Class[] { Activity.class,
				String.class ,String.class}, context, publicId,serviceData);
	}
	
	public final String getSdkVersion() {
		return JallaTixEnviroment.SDK_Version;
	}
	
	/*****************
	 * 销毁所有资源
	 */
	final void destroy() {
		JallaTixCoreManager.getInstance().destroy();
		// sPublisherID is static and survives destroy.
		isInited = false;
		ourInstance = null;
	}

}
