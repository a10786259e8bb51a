/*
 * Public banner class that forwards every call by name, through reflection, to a
 * JallaTixAdCoreBanner. The core is built with the same constructor arguments as this banner.
 * getAdView hands out that core instance cast to View. The developer's listener is wrapped in
 * MyCoreBannerListener, which relays each no-argument callback with this banner added as the
 * source.
 */
package com.jallatix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 
 * 横幅广告资源位
 * 
 * 横幅广告可通过 {@link #setAnimeType(int)}，设置动画效果
 * 
 * 自动刷新间隔可通过 {@link #setAdRefreshInterval(Integer)} 方法进行设置
 * 
 * 横幅广告支持通过 {@link #getAnimeType()} 方法，获取当前的动画效果
 * 
 */
public class JallaTixAdBanner extends AsauAdBase {

    /**
     * Each relay adds this banner as the argument. A null developer listener makes every relay
     * throw NullPointerException.
     */
    private class MyCoreBannerListener {
        private JallaTixAdBannerListener listener;

        public MyCoreBannerListener(JallaTixAdBannerListener listener) {
            this.listener = listener;
        }

        public void onJallaTixBannerShow() {
            listener.onJallaTixBannerShow(JallaTixAdBanner.this);
        }

        public void onJallaTixBannerError() {
            listener.onJallaTixBannerError(JallaTixAdBanner.this);
        }

        public void onJallaTixBannerClick() {
            listener.onJallaTixBannerClick(JallaTixAdBanner.this);
        }

        public void onJallaTixBannerClose() {
            listener.onJallaTixBannerClose(JallaTixAdBanner.this);
        }

        public void onJallaTixBannerHide() {
            listener.onJallaTixBannerHide(JallaTixAdBanner.this);
        }

        public void onJallaTixBannerPopupWindow() {
            listener.onJallaTixBannerPopupWindow(JallaTixAdBanner.this);
        }

        public void onJallaTixBannerHideWindow() {
            listener.onJallaTixBannerHideWindow(JallaTixAdBanner.this);
        }
    }

    /**
     * 获取广告类路径
     */
    @Override
    String getExternalClassPath() {
        // Names the same class as getCoreClassPath; loading uses only the core path.
        return "com.jallatix.android.JallaTixAdCoreBanner";
    }

    /**
     * 获取广告核心类路径
     */
    @Override
    String getCoreClassPath() {
        return "com.jallatix.android.JallaTixAdCoreBanner";
    }

    /**
     * 初始化横幅广告
     */
    public JallaTixAdBanner(Context context) {
        // 初始化广告类
        initAd(context, new Class<?>[] { Context.class }, new Object[] { context });
    }

    /**
     * 初始化横幅广告
     * 
     * @param attrs
     *            属性
     */
    public JallaTixAdBanner(Context context, AttributeSet attrs) {
        // 初始化广告类
        initAd(context, new Class<?>[] { Context.class, AttributeSet.class }, new Object[] { context, attrs });
    }

    /**
     * 设置横幅广告事件监听
     * 
     * @param listener
     *            callback object
     * 
     */
    public void setJallaTixAdBannerListener(JallaTixAdBannerListener listener) {
        // The parameter type is declared as Object to match the core setter's signature. What the
        // core stores is the wrapper, not the developer's listener.
        invokeMethod("setJallaTixAdBannerListener", new Class<?>[] { Object.class }, new MyCoreBannerListener(
                listener));
    }

    /**
     * 获取Banner将会执行什么动画
     * 
     * @return 动画的类型代号，获取失败时返回 -1
     */
    public int getAnimeType() {
        // A null argTypes array looks up the no-argument method. For example, a returned 3 becomes
        // "3" and then 3, while null or a failed call gives -1.
        Object o = invokeMethod("getAnimeType", null);
        try {
            if (o == null) {
                return -1;
            }
            return Integer.valueOf(o.toString());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 设置Banner将会执行什么动画
     * 
     * @param animeType
     *            动画的类型代号。
     */
    public void setAnimeType(int animeType) {
        invokeMethod("setAnimeType", new Class<?>[] { int.class }, animeType);
    }

    /**
     * 获取自动刷新广告的时间间隔
     * 
     * @return 时间间隔，获取失败时返回 -1
     */
    public Integer getAdRefreshInterval() {
        // The result is converted through its string form, so a failed call or a null result comes
        // back as -1.
        Object o = invokeMethod("getAdRefreshInterval", null);
        try {
            if (o == null) {
                return -1;
            }
            return Integer.valueOf(o.toString());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 设置自动刷新广告的时间间隔
     * 
     * @param adRefreshInterval
     *            时间间隔
     */
    public void setAdRefreshInterval(Integer adRefreshInterval) {
        // Declaring Integer rather than int matches the core's setAdRefreshInterval(Integer)
        // signature; otherwise the lookup would miss it.
        invokeMethod("setAdRefreshInterval", new Class<?>[] { Integer.class }, adRefreshInterval);
    }

    /**
     * 销毁广告View
     */
    public void destroyAdView() {
        // In the core, destroyAdView also runs onDestroy, which unregisters its observer.
        invokeMethod("destroyAdView", null);
    }

    /**
     * 获取广告View
     */
    public View getAdView() {
        // Returns null if the core failed to load or construct.
        return (View) getAdInstance();
    }
}
