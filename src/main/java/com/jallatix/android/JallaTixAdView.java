/*
 * Base FrameLayout for ad slots. Each instance gets a random UUID slot token, registers its
 * context under that token, loads a stored publisher key if none is set, and then runs the
 * overridable initJallaTixAdView. It talks to the JavaScript side through PluginBridgeManager
 * notifications keyed by the token: sendAdvInfo requests a slot and destroyAdView asks for it to
 * be dropped. onDestroy detaches the view and removes the token's registry entries. The
 * invokeMethod helpers call listener callbacks by name.
 */
package com.jallatix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cydenia.PluginBridgeManager;
import com.cydenia.WebViewRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class JallaTixAdView extends FrameLayout {

	static final byte ORIENTATION_NONE = 0;
	/**
	 * 屏幕竖向展示广告时使用
	 */
	public static final byte ORIENTATION_PORTRAIT = 1;
	/**
	 * 屏幕横向展示广告时使用
	 */
	public static final byte ORIENTATION_LANDSCAPE = 2;

	// 广告取消
	static final int ADVIEW_INVALID = -1;
	// 广告隐藏
	static final int ADVIEW_HIDDEN = 0;
	// 广告显示
	static final int ADVIEW_VISIBLE = 1;

	static final int AFFILIATE_ID_DEFAULT = 1;

	static final int AFFILIATE_SOURCE_TYPE_DEFAULT = 1;

	static final int DISPLAY_TYPE_BANNER = 0;

	static final int DISPLAY_TYPE_FLOAT_WINDOW = 1;

	static final int DISPLAY_TYPE_SPLASH_SCREEN = 2;

	static final int DISPLAY_TYPE_NOTIFICATION = 3;

	static final int DISPLAY_TYPE_POPUP = 4;

	static final int DISPLAY_TYPE_PRODUCT_PLACEMENT = 10;
	
	protected Context mContext;
	/**
	 * The same token keys the registry entries, the subclass observers and every JSON message for
	 * this view.
	 */
	protected String mSlotToken;
	protected int mAffiliateId;
	protected int mAffiliateSourceType;
	protected byte mScreenOrientation;
	protected int mDisplayType;
	protected int mAnimeType;
	protected int mIntervalTime;
	
	protected JallaTixEnviroment.AdvItem mAdvItem;
	
	public JallaTixAdView(Context context, int displayType,
			AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		// Each view gets a fresh random token, so two views do not share registry entries or
		// messages.
		mSlotToken = UUID.randomUUID().toString();
		mDisplayType = displayType;
		mIntervalTime = JallaTixEnviroment.AdRefreshInterval.Ad_No_Refresh;
		mAnimeType = JallaTixAnimeType.Anime_Random;
		mAffiliateId = AFFILIATE_ID_DEFAULT;
		mAffiliateSourceType = AFFILIATE_SOURCE_TYPE_DEFAULT;
		mScreenOrientation = ORIENTATION_NONE;
		WebViewRegistry.registerContext(context, mSlotToken);
		initPid(context);
		// This runs inside the constructor, so a subclass override runs before that subclass's own
		// fields are initialized.
		initJallaTixAdView();
	}
	
	protected JallaTixAdView(Context context, int displayType,
			int intervalTime, int animeType, int affiliateId,
			int affiliateSourceType, byte orientation) {
		super(context);
		mContext = context;
		mSlotToken = UUID.randomUUID().toString();
		mDisplayType = displayType;
		mIntervalTime = intervalTime;
		mAnimeType = animeType;
		mAffiliateId = affiliateId;
		mAffiliateSourceType = affiliateSourceType;
		
		mScreenOrientation = orientation;
		
		WebViewRegistry.registerContext(context, mSlotToken);
		initPid(context);
		// WebViewRegistry.registerContext runs here and again inside initJallaTixAdView.
		initJallaTixAdView();
	}

	/**
	 * Sends a message shaped like {token: {intervaltime, adanimation, displayType, adsMaxCount,
	 * affiliateId, affiliateSourceType, orientation}}; for a product placement, displayType is 10
	 * and orientation is 0.
	 */
	protected void sendAdvInfo() {
		JSONObject params = new JSONObject();
		JSONObject obj = new JSONObject();
		try {
			obj.put("intervaltime", JallaTixEnviroment.getAdRefreshTime(mIntervalTime));
			obj.put("adanimation", mAnimeType);
			obj.put("displayType", mDisplayType);
			obj.put("adsMaxCount", JallaTixEnviroment.ADMAXCOUNT);
			obj.put("affiliateId", mAffiliateId);
			obj.put("affiliateSourceType", mAffiliateSourceType);
			obj.put("orientation", mScreenOrientation);
			params.put(mSlotToken, obj);
		} catch (JSONException e) {
		}
		PluginBridgeManager.getInstance().notifyJs("advSlot", params);
	}

	protected void sendDestroyAdv() {
		PluginBridgeManager.getInstance().notifyJs("destroyAdv", mSlotToken);
	}

	/**
	 * 初始化广告
	 */
	protected void initJallaTixAdView() {
		JallaTixCoreManager.getInstance().initJallaTixManager(mContext);
		WebViewRegistry.registerContext(mContext, mSlotToken);
		Log.i("JallaTix SDK", "SDK Version 6.0.5");
		Log.i("JallaTix SDK", "Your JallaTix's Publish_ID is " + JallaTixAppInfo.sAppKey);
	}

	@Override
	protected void finalize() throws Throwable {
		// onDestroy also runs when the view is finalized, releasing the token's registry entries.
		onDestroy();
		super.finalize();
	}

	void onDestroy() {
		// The view is detached from its parent and its children, such as a bound web view, are
		// removed before the token's registry entries are dropped.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		removeAllViews();
		WebViewRegistry.removeHandle(mSlotToken);
		WebViewRegistry.unregisterContext(mSlotToken);
		System.gc();
	}

	public void destroyAdView() {
		// The base only sends "destroyAdv" with the slot token, and subclasses decide what else
		// happens.
		sendDestroyAdv();
	}

	/**
	 * getDeclaredMethod finds only methods declared on the object's own class, with one String
	 * parameter. Reflection failures are printed and not rethrown, and a null object throws
	 * NullPointerException.
	 */
	protected void invokeMethod(Object object, String methodName, String arg) {
		try {
			Method method = object.getClass().getDeclaredMethod(methodName, String.class);
			method.invoke(object, arg);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same lookup as above for a method with no parameters; a missing method only prints a stack
	 * trace.
	 */
	protected void invokeMethod(Object object, String methodName) {
		try {
			Method method = object.getClass().getDeclaredMethod(methodName);
			method.invoke(object);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The stored pid is loaded only when the key is null or empty, and falls back to "" if none is
	 * stored.
	 */
	private void initPid(Context context) {
		if (TextUtils.isEmpty(JallaTixAppInfo.sAppKey)) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					"JallaTix", Context.MODE_PRIVATE);
			// sAppKey is static and shared by all views, so once it holds a value, later views
			// skip reading the preference.
			JallaTixAppInfo.sAppKey = sharedPreferences.getString("pid", "");
		}
	}
}
