/*
 * Poster counterpart of the banner core. It registers an observer for its slot token, sends its
 * slot info, and maps event codes to poster listener calls. Unlike the banner, it tears itself
 * down on error as well as on close. It has no web view binding, and it appears only when show
 * asks the script side to display the slot.
 */
package com.jallatix.android;

import android.content.Context;

import com.cydenia.PluginBridgeManager;
import com.cydenia.WebViewRegistry;
import com.cydenia.util.AdvItemManager;

public final class JallaTixAdCorePoster extends JallaTixAdView {
    private AdvItemManager.Observer mPosterObserver;
    private Object mDevListener;

    private JallaTixAdCorePoster(final Context context, int affiliateId, int affiliateSourceType) {
        super(context, DISPLAY_TYPE_FLOAT_WINDOW, JallaTixEnviroment.AdRefreshInterval.Ad_No_Refresh,
                JallaTixAnimeType.Anime_Random, affiliateId, affiliateSourceType, ORIENTATION_NONE);
    }

    public JallaTixAdCorePoster(Context context) {
        this(context, AFFILIATE_ID_DEFAULT, AFFILIATE_SOURCE_TYPE_DEFAULT);
    }

    @Override
    protected final void initJallaTixAdView() {
        mPosterObserver = new AdvItemManager.Observer() {
            @Override
            public void update(String key, Object value) {
                final JallaTixEnviroment.AdvItem item = (JallaTixEnviroment.AdvItem) value;
                // Codes 40 and 41 are accepted but trigger no callback.
                if ("advEvent".equals(item.mAction) && mDevListener != null) {
                    switch (Integer.parseInt(item.mData.toString())) {
                        case JallaTixEnviroment.ADEvent.EVENT_REQUEST_FAILED: // 失败
                            invokeMethod(mDevListener, "onJallaTixPosterError");
                            // Error and close both end the poster by unregistering its observer,
                            // so later events are dropped.
                            onDestroy();
                            break;
                        case JallaTixEnviroment.ADEvent.EVENT_REQUEST_SUCCESS: // 预展示
                            invokeMethod(mDevListener, "onJallaTixPosterPreShow");
                            break;
                        case JallaTixEnviroment.ADEvent.EVENT_SHOW_FAILED: // 失败
                            invokeMethod(mDevListener, "onJallaTixPosterError");
                            onDestroy();
                            break;
                        case JallaTixEnviroment.ADEvent.EVENT_CLOSE: // 广告关闭
                            invokeMethod(mDevListener, "onJallaTixPosterClose");
                            onDestroy();
                            break;
                        case JallaTixEnviroment.ADEvent.EVENT_CLICK: // 广告点击
                            invokeMethod(mDevListener, "onJallaTixPosterClick");
                            break;
                        case JallaTixEnviroment.ADEvent.EVENT_WINDOW_HIDE: // 广告内页关闭
                            break;
                        case JallaTixEnviroment.ADEvent.EVENT_WINDOW_POPUP: // 广告内页弹出
                            break;
                    }
                }
            }
        };
        AdvItemManager.getInstance().register(mSlotToken, mPosterObserver);
        super.initJallaTixAdView();
        sendAdvInfo();
    }

    @Override
    final void onDestroy() {
        mDevListener = null;
        AdvItemManager.getInstance().unregister(mSlotToken, mPosterObserver);
        super.onDestroy();
    }

    /**
     * Tears the poster down as an error or close event does.
     */
    @Override
    public final void destroyAdView() {
        onDestroy();
    }

    public final void show() {
        PluginBridgeManager.getInstance().notifyJs("showAdv", mSlotToken);
    }

    public final void show(Context context) {
        // Registers the given context under this slot token first; apart from that, it behaves
        // like show().
        WebViewRegistry.registerContext(context, mSlotToken);
        PluginBridgeManager.getInstance().notifyJs("showAdv", mSlotToken);
    }

    public final void setJallaTixAdPosterListener(Object devListener) {
        // Must be set before events arrive, because with no listener the observer ignores every
        // event code.
        mDevListener = devListener;
    }
}
