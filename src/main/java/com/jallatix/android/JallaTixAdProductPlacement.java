/*
 * Embedded ad view sized from the ad's own rectangle. An "advBind" item places the registered web
 * view inside this view, centered and clipped, and records the ad rect size that onMeasure uses.
 * Each measure pass reports the final size to the JavaScript side as "webViewResize". "advEvent"
 * codes for the slot token go straight to a typed listener, and error and close also destroy the
 * view.
 */
package com.jallatix.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import com.cydenia.CoreWebView;
import com.cydenia.PluginBridgeManager;
import com.cydenia.WebViewRegistry;
import com.cydenia.plugin.MainThread;
import com.cydenia.util.AdvItemManager;

import org.json.JSONObject;

final class JallaTixAdProductPlacement extends JallaTixAdView {

	private AdvItemManager.Observer mProductPlacementObserver;

	// 广告请求的回调监听器
	JallaTixAdProductPlacementListener mDevListener;
	
	/**
	 * Both stay zero until a bind, so before that the view only gets a size the parent fixes.
	 */
	private int mAdWidth = 0;
	private int mAdHeight = 0;

    /**
     * One object is reused on every measure pass, and its three keys are overwritten each time.
     */
    JSONObject mViewSize = new JSONObject();

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize returns the spec size for EXACTLY, the smaller of the two for AT_MOST and
		// the ad size for UNSPECIFIED; for example, AT_MOST 300 with an ad width of 320 gives 300.
		int adWidth = resolveSize(mAdWidth, widthMeasureSpec);
		int adHeight = resolveSize(mAdHeight, heightMeasureSpec);

		int mode_width = MeasureSpec.getMode(widthMeasureSpec);
		int mode_height = MeasureSpec.getMode(heightMeasureSpec);

		if (mode_width == MeasureSpec.UNSPECIFIED && mode_height == MeasureSpec.UNSPECIFIED && adWidth == 0 && adHeight == 0) {
		    adWidth = mAdWidth;
		    adHeight = mAdHeight;
		}

		// 按广告宽高比补全未指定的一边
		if (mode_width == MeasureSpec.UNSPECIFIED && adWidth == 0 && adHeight != 0 && mAdHeight != 0) {
		    adWidth = mAdWidth * adHeight / mAdHeight;
		}
		if (mode_height == MeasureSpec.UNSPECIFIED && adHeight == 0 && adWidth != 0 && mAdWidth != 0) {
		    adHeight = mAdHeight * adWidth / mAdWidth;
		}
		
		// Measuring with EXACTLY makes this view, and its frame children, take exactly adWidth by
		// adHeight.
		super.onMeasure(MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY));
		try {
			// The slot token is the webViewId the JavaScript side uses to match the size to its
			// web view.
			mViewSize.put("webViewId", mSlotToken);
			mViewSize.put("width", adWidth);
			mViewSize.put("height", adHeight);
		} catch (Exception e) {
		}
		// This fires on every measure pass, which can happen several times per layout.
		PluginBridgeManager.getInstance().notifyJs("webViewResize", mViewSize);
	}

	/**
	 * 创建MobiSageAdView视图
	 */
	private JallaTixAdProductPlacement(Context context, int affiliateId,
			int affiliateSourceType) {
		super(context, DISPLAY_TYPE_PRODUCT_PLACEMENT, JallaTixEnviroment.AdRefreshInterval.Ad_No_Refresh,
				JallaTixAnimeType.Anime_Random, affiliateId,
				affiliateSourceType, ORIENTATION_NONE);
	}

	public JallaTixAdProductPlacement(Context context) {
		this(context, AFFILIATE_ID_DEFAULT, AFFILIATE_SOURCE_TYPE_DEFAULT);
	}

	/**
	 * The XML constructor keeps the base defaults: no refresh, random animation, default affiliate
	 * values and no orientation.
	 */
	public JallaTixAdProductPlacement(Context context, AttributeSet attrs) {
		super(context, DISPLAY_TYPE_PRODUCT_PLACEMENT, attrs);
	}

	@Override
	protected final void initJallaTixAdView() {

		// Callbacks run on whichever thread delivers the update. Error (10, 20) and close (30)
		// destroy the view after notifying. Code 11 and unknown codes are dropped, and
		// onJallaTixProductPlacementHide is never called from here.
		mProductPlacementObserver = new AdvItemManager.Observer() {
			@Override
			public void update(String key, Object newvalue) {
				// The cast expects an AdvItem; any other value throws ClassCastException.
				final JallaTixEnviroment.AdvItem item = (JallaTixEnviroment.AdvItem) newvalue;
				if ("advEvent".equals(item.mAction)) {
					if (mDevListener != null) {
						switch (Integer.parseInt(item.mData.toString())) {
						case JallaTixEnviroment.ADEvent.EVENT_REQUEST_FAILED:
							mDevListener.onJallaTixProductPlacementError(JallaTixAdProductPlacement.this);
							// The listener is told first; onDestroy then detaches the view and
							// clears mDevListener.
							onDestroy();
							break;
						case JallaTixEnviroment.ADEvent.EVENT_REQUEST_SUCCESS:
							break;
						case JallaTixEnviroment.ADEvent.EVENT_SHOW_FAILED:
							mDevListener.onJallaTixProductPlacementError(JallaTixAdProductPlacement.this);
							onDestroy();
							break;
						case JallaTixEnviroment.ADEvent.EVENT_SHOW_SUCCESS:
							mDevListener.onJallaTixProductPlacementShow(JallaTixAdProductPlacement.this);
							break;
						case JallaTixEnviroment.ADEvent.EVENT_CLOSE:
							mDevListener.onJallaTixProductPlacementClose(JallaTixAdProductPlacement.this);
							onDestroy();
							break;
						case JallaTixEnviroment.ADEvent.EVENT_CLICK:
							mDevListener.onJallaTixProductPlacementClick(JallaTixAdProductPlacement.this);
							break;
						case JallaTixEnviroment.ADEvent.EVENT_WINDOW_HIDE:
						    mDevListener.onJallaTixProductPlacementHideWindow(JallaTixAdProductPlacement.this);
						    break;
						case JallaTixEnviroment.ADEvent.EVENT_WINDOW_POPUP:
                            mDevListener.onJallaTixProductPlacementPopupWindow(JallaTixAdProductPlacement.this);
                            break;
						}
					}
				} else if ("advBind".equals(item.mAction)) {
					// Binding changes the view tree, so it runs on the main thread, directly or
					// through a post.
					if (MainThread.getInstance().isMainThread()) {
						bindWebview(String.valueOf(item.mData));
					} else {
						MainThread.getInstance().getHandler()
								.post(new Runnable() {

									@Override
									public void run() {
										bindWebview(String.valueOf(item.mData));
									}
								});
					}
				}
			}
		};

		// The observer is registered before sendAdvInfo requests the slot, so replies to that
		// request can reach it.
		AdvItemManager.getInstance().register(mSlotToken, mProductPlacementObserver);

		super.initJallaTixAdView();
		sendAdvInfo();
	}

	private void bindWebview(String webviewId) {
		if (WebViewRegistry.hasHandle(webviewId)) {
			CoreWebView webView = WebViewRegistry.getWebView(webviewId);
			// The bounds size the child, while the ad rect sizes this view when the parent leaves
			// the size open; for example, bounds of 400x300 with an ad rect of 320x240 give a
			// 320x240 view showing the centered part of a 400x300 web view.
			Rect webViewRect = webView.getBounds();
			Rect adRect = webView.getAdRect();
			mAdWidth = adRect.width();
			mAdHeight = adRect.height();
			LayoutParams params = new LayoutParams(webViewRect.width(),
					webViewRect.height(), Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL | Gravity.CLIP_HORIZONTAL
							| Gravity.CLIP_VERTICAL);
			ViewGroup parent = (ViewGroup) webView.getParent();
			// A web view that is already a child only gets new layout params, without being
			// removed and added again.
			if (parent != null && parent.equals(this)) {
				updateViewLayout(webView, params);
			} else {
				if (parent != null) {
					parent.removeView(webView);
				}
				addView(webView, params);
			}
		}
	}

	@Override
	final void onDestroy() {
		mDevListener = null;
		AdvItemManager.getInstance().unregister(mSlotToken, mProductPlacementObserver);
		super.onDestroy();
	}

	@Override
	public final void destroyAdView() {
		// This only sends "destroyAdv" with the slot token; local teardown happens in onDestroy.
		super.destroyAdView();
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
	public final void setJallaTixAdProductPlacementListener(
			JallaTixAdProductPlacementListener listener) {
		mDevListener = listener;
	}
}
