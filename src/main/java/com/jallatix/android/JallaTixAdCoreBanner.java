/*
 * Core-side banner view that talks to page scripts through PluginBridgeManager. Initialisation
 * registers an observer for its slot token with AdvItemManager, then sends its slot info. Event
 * items become calls on the developer listener, and bind items attach a registered CoreWebView as
 * a child of this view. The setters update local fields and push a JSON change, keyed by the slot
 * token, to the script side.
 */
package com.jallatix.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cydenia.CoreWebView;
import com.cydenia.PluginBridgeManager;
import com.cydenia.WebViewRegistry;
import com.cydenia.util.AdvItemManager;
import com.cydenia.plugin.MainThread;

import org.json.JSONException;
import org.json.JSONObject;

public final class JallaTixAdCoreBanner extends JallaTixAdView {
    /**
     * Kept as a field so the same observer object can be unregistered in onDestroy.
     */
    private AdvItemManager.Observer mBannerObserver;
    /**
     * Held as Object because what it receives is the facade's wrapper, whose methods are called by
     * name.
     */
    private Object mDevListener;

    public final void setJallaTixAdBannerListener(Object devListener) {
        mDevListener = devListener;
    }

    private JallaTixAdCoreBanner(final Context context, int intervalTime, int animeType, int affiliateId,
            int affiliateSourceType) {
        super(context, DISPLAY_TYPE_BANNER, intervalTime, animeType, affiliateId, affiliateSourceType, ORIENTATION_NONE);
    }

    public JallaTixAdCoreBanner(Context context) {
        // Interval and animation can still be changed later through the setters; the affiliate
        // values cannot.
        this(context, JallaTixEnviroment.AdRefreshInterval.Ad_Refresh_30, JallaTixAnimeType.Anime_Random,
                AFFILIATE_ID_DEFAULT, AFFILIATE_SOURCE_TYPE_DEFAULT); // 缺省设置，没有对外暴露
    }

    public JallaTixAdCoreBanner(Context context, AttributeSet attrs) {
        super(context, DISPLAY_TYPE_BANNER, attrs);
    }

    @Override
    final void onDestroy() {
        // Once the listener is cleared, the observer's null check skips any event that arrives
        // during teardown.
        mDevListener = null;
        AdvItemManager.getInstance().unregister(mSlotToken, mBannerObserver);
        super.onDestroy();
    }

    @Override
    public final void destroyAdView() {
        super.destroyAdView();
        // Runs the banner's own cleanup after the parent's teardown, so the observer is
        // unregistered as well.
        onDestroy();
    }

    @Override
    protected final void initJallaTixAdView() {
        mBannerObserver = new AdvItemManager.Observer() {
            @Override
            public void update(String key, Object value) {
                final JallaTixEnviroment.AdvItem item = (JallaTixEnviroment.AdvItem) value;
                // Payloads are numeric codes in string form, and codes not listed below are
                // ignored. A payload that cannot be parsed throws NumberFormatException out of the
                // observer.
                if ("advEvent".equals(item.mAction) && mDevListener != null) {
                    switch (Integer.parseInt(item.mData.toString())) {
                        case JallaTixEnviroment.ADEvent.EVENT_REQUEST_FAILED: // 失败
                            invokeMethod(mDevListener, "onJallaTixBannerError");
                            break;
                        case JallaTixEnviroment.ADEvent.EVENT_REQUEST_SUCCESS:
                            break;
                        case JallaTixEnviroment.ADEvent.EVENT_SHOW_FAILED: // 失败
                            invokeMethod(mDevListener, "onJallaTixBannerError");
                            break;
                        case JallaTixEnviroment.ADEvent.EVENT_SHOW_SUCCESS: // 成功
                            invokeMethod(mDevListener, "onJallaTixBannerShow");
                            break;
                        case JallaTixEnviroment.ADEvent.EVENT_CLOSE: // 广告关闭
                            invokeMethod(mDevListener, "onJallaTixBannerClose");
                            // A close also tears the banner down, so no further events reach the
                            // developer.
                            onDestroy();
                            break;
                        case JallaTixEnviroment.ADEvent.EVENT_CLICK: // 广告点击
                            invokeMethod(mDevListener, "onJallaTixBannerClick");
                            break;
                        case JallaTixEnviroment.ADEvent.EVENT_WINDOW_HIDE: // 广告内页关闭
                            invokeMethod(mDevListener, "onJallaTixBannerHideWindow");
                            break;
                        case JallaTixEnviroment.ADEvent.EVENT_WINDOW_POPUP: // 广告内页弹出
                            invokeMethod(mDevListener, "onJallaTixBannerPopupWindow");
                            break;
                    }
                } else if ("advBind".equals(item.mAction)) {
                    // Binding changes the view tree, so when this runs off the main thread the
                    // work is posted to the main thread's handler.
                    if (MainThread.getInstance().isMainThread()) {
                        bindWebview(String.valueOf(item.mData));
                    } else {
                        MainThread.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                bindWebview(String.valueOf(item.mData));
                            }
                        });
                    }
                }
            }
        };
        // Registering first means the observer is already in place for whatever the parent's setup
        // and sendAdvInfo trigger.
        AdvItemManager.getInstance().register(mSlotToken, mBannerObserver);
        super.initJallaTixAdView();
        sendAdvInfo();
    }

    private void bindWebview(String webviewId) {
        // Unknown ids are ignored. A web view that already has a parent is detached first, because
        // a View can have only one parent.
        if (WebViewRegistry.hasHandle(webviewId)) {
            CoreWebView adWebView = WebViewRegistry.getWebView(webviewId);
            if (adWebView.getParent() != null) {
                ViewGroup adParent = (ViewGroup) adWebView.getParent();
                adParent.removeView(adWebView);
            }
            Rect screenRect = adWebView.getBounds();
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(screenRect.width(), screenRect.height(),
                    Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL | Gravity.CLIP_HORIZONTAL | Gravity.CLIP_VERTICAL);
            addView(adWebView, fl);
        }
    }

    public final Integer getAdRefreshInterval() {
        return mIntervalTime;
    }

    public final void setAdRefreshInterval(Integer refreshTime) {
        mIntervalTime = refreshTime;
        JSONObject adDetail = new JSONObject();
        JSONObject adAttrSetting = new JSONObject();
        try {
            adAttrSetting.put("intervaltime",
                    JallaTixEnviroment.getAdRefreshTime(mIntervalTime));
            adDetail.put(mSlotToken, adAttrSetting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setChange(adDetail);
    }

    public final int getAnimeType() {
        return mAnimeType;
    }

    public final void setAnimeType(int aType) {
        mAnimeType = aType;
        JSONObject adDetail = new JSONObject();
        JSONObject adAttrSetting = new JSONObject();
        try {
            adAttrSetting.put("adanimation", aType);
            adDetail.put(mSlotToken, adAttrSetting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setChange(adDetail);
    }

    public final void setChange(JSONObject adDetail) {
        // Every settings change reaches the script side as an updateAdvSlot notification.
        PluginBridgeManager.getInstance().notifyJs("updateAdvSlot", adDetail);
    }
}
