/*
 * Shows a splash ad by moving a registered web view into the host activity's content frame and
 * reporting ad events to a listener that is called by reflection. The observer registered under
 * the slot token turns "advEvent" codes into handler messages and turns "advBind" items into a web
 * view bind on the main thread. The handler runs a small state machine: show and error are
 * accepted only from STATE_NONE, and close and click only after STATE_SHOW. initActivity has to
 * run before restoreActivity, because it records the window flag, title visibility and orientation
 * that restoreActivity puts back.
 */
package com.jallatix.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cydenia.CoreWebView;
import com.cydenia.WebViewRegistry;
import com.cydenia.plugin.MainThread;
import com.cydenia.util.AdvItemManager;

/**
 * Splash ad view that takes over the host activity while shown. It forces full screen, hides the
 * title bar's parent and locks the orientation, then puts all three back on close, or on an error
 * that comes after the splash settings were applied.
 */
public final class JallaTixAdCoreSplash extends JallaTixAdView {

	/**
	 * No handler case accepts STATE_ERROR or STATE_CLOSE, so both end the state machine.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_ERROR = 1;
	private static final int STATE_SHOW = 2;
	private static final int STATE_CLOSE = 3;
	
	/**
	 * Message codes posted by the observer; they are separate from the STATE_ values even where
	 * the numbers match.
	 */
	private static final int MSG_ERROR = 1;
	private static final int MSG_SHOW = 2;
	private static final int MSG_CLOSE = 3;
	private static final int MSG_CLICK = 4;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so state
	 * changes from observer callbacks on any thread are serialized there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ERROR:
				// Only the first error counts; an error after show is ignored, so a shown splash
				// ends only through close.
				if (mSplashRequestState == STATE_NONE) {
					mSplashRequestState = STATE_ERROR;
					
					// mActivityInited becomes true only after a successful bind, so an error
					// before binding leaves the activity untouched.
					if (mActivityInited) {
						restoreActivity();
					}
					if (mDevListener != null) {
						invokeMethod(mDevListener, "onJallaTixSplashError");
					}
					onDestroy();
				}
				break;
			case MSG_SHOW:
				// Without a listener the state stays STATE_NONE, so a later close or click is
				// ignored while a later error is still accepted.
				if (mSplashRequestState == STATE_NONE) {
					if (mDevListener != null) {
						mSplashRequestState = STATE_SHOW;
						invokeMethod(mDevListener, "onJallaTixSplashShow");
					}
				}
				break;
			case MSG_CLOSE:
				if (mSplashRequestState == STATE_SHOW) {
					mSplashRequestState = STATE_CLOSE;
					
					// The activity is restored before the listener is told, so the listener sees
					// its own window settings again.
					restoreActivity();
					
					if (mDevListener != null) {
						invokeMethod(mDevListener, "onJallaTixSplashClose");
					}
					// onDestroy clears the listener and unregisters the observer, so later events
					// for this slot are not delivered here.
					onDestroy();
				}
				break;
			case MSG_CLICK:
				if (mSplashRequestState == STATE_SHOW) {
					if (mDevListener != null) {
						invokeMethod(mDevListener, "onJallaTixSplashClick");
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	private int mSplashRequestState = STATE_NONE;

	/**
	 * Any object; invokeMethod finds its methods with getDeclaredMethod, so they must be declared
	 * on the listener's own class.
	 */
	private Object mDevListener;

	private AdvItemManager.Observer mSplashObserver;

	private Activity mActivity;
	private View mLayoutView;

	/**
	 * These defaults make restoreActivity leave the window flag unchanged when initActivity never
	 * ran.
	 */
	private int mTitleBarVisibility = View.GONE;
	private int mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private boolean mIsFullScreen = true;
	private boolean mActivityInited;

	private void restoreActivity() {
		// The flag is cleared only when initActivity had to add it, so an activity that was
		// already full screen keeps it.
		if (!mIsFullScreen) { // 非全屏时，切换回来
			mActivity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// When the root has no title view, the title bar step is skipped.
		View view = mLayoutView.getRootView().findViewById(
				android.R.id.title);
		if (view != null) {
			ViewGroup titleParent = (ViewGroup) view.getParent();
			if (titleParent != null) {
				titleParent.setVisibility(mTitleBarVisibility);
			}
		}
		
		// Without initActivity this sets SCREEN_ORIENTATION_UNSPECIFIED.
		mActivity.setRequestedOrientation(mRequestedOrientation);
	}

	private void initActivity() {
		mActivityInited = true;
		// For example, a window already flagged full screen gives a nonzero AND, so the flag is
		// neither added now nor cleared later.
		mIsFullScreen = (mActivity.getWindow().getAttributes().flags 
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		if (!mIsFullScreen) { // 非全屏时，隐藏状态栏
			mActivity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		View view = mLayoutView.getRootView().findViewById(
				android.R.id.title);
		if (view != null) {
			ViewGroup titleParent = (ViewGroup) view.getParent();
			if (titleParent != null) {
				// 隐藏标题栏
				mTitleBarVisibility = titleParent.getVisibility();
				titleParent.setVisibility(View.GONE);
			}
		}

		// The current request is saved before it is overridden; every value other than
		// ORIENTATION_LANDSCAPE, ORIENTATION_NONE included, forces portrait.
		mRequestedOrientation = mActivity.getRequestedOrientation();
		switch (mScreenOrientation) {
		case ORIENTATION_LANDSCAPE:
			mActivity
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case ORIENTATION_PORTRAIT:
		default:
			mActivity
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
	}

	/**
	 * 创建MobiSageAdView视图
	 */
	private JallaTixAdCoreSplash(Context context, View layoutView, byte orientation,
			int affiliateId, int affiliateSourceType) {
		super(context, DISPLAY_TYPE_SPLASH_SCREEN, JallaTixEnviroment.AdRefreshInterval.Ad_No_Refresh,
				JallaTixAnimeType.Anime_Random, affiliateId,
				affiliateSourceType, orientation);
		// The context must be an Activity or this cast throws ClassCastException. The super call
		// has already run initJallaTixAdView before these fields and mHandler are set, so that
		// method only builds an observer that reads them later.
		mActivity = (Activity) context;
		mLayoutView = layoutView;
	}
	
	public JallaTixAdCoreSplash(Context context, View layoutView, byte orientation) {
		this(context, layoutView, orientation, AFFILIATE_ID_DEFAULT,
				AFFILIATE_SOURCE_TYPE_DEFAULT);
	}

	@Override
	protected final void initJallaTixAdView() {

		mSplashObserver = new AdvItemManager.Observer() {
			@Override
			public void update(String key, Object newvalue) {
				final JallaTixEnviroment.AdvItem item = (JallaTixEnviroment.AdvItem) newvalue;
				if ("advEvent".equals(item.mAction)) {
					if (mDevListener != null) {
						// mData must be a numeric string; any other value throws
						// NumberFormatException from parseInt.
						switch (Integer.parseInt(item.mData.toString())) {
						case JallaTixEnviroment.ADEvent.EVENT_REQUEST_FAILED:
							mHandler.sendEmptyMessage(MSG_ERROR);
							break;
						case JallaTixEnviroment.ADEvent.EVENT_REQUEST_SUCCESS:
							break;
						case JallaTixEnviroment.ADEvent.EVENT_SHOW_FAILED:
							mHandler.sendEmptyMessage(MSG_ERROR);
							break;
						case JallaTixEnviroment.ADEvent.EVENT_SHOW_SUCCESS:
							mHandler.sendEmptyMessage(MSG_SHOW);
							break;
						case JallaTixEnviroment.ADEvent.EVENT_CLOSE:
							mHandler.sendEmptyMessage(MSG_CLOSE);
							break;
						case JallaTixEnviroment.ADEvent.EVENT_CLICK:
							mHandler.sendEmptyMessage(MSG_CLICK);
							break;
						case JallaTixEnviroment.ADEvent.EVENT_WINDOW_HIDE:
						case JallaTixEnviroment.ADEvent.EVENT_WINDOW_POPUP:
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
		AdvItemManager.getInstance().register(mSlotToken, mSplashObserver);

		super.initJallaTixAdView();
		sendAdvInfo();
	}

	private void bindWebview(String webviewId) {
		// An id with no registered handle is ignored, and the activity stays as it is.
		if (WebViewRegistry.hasHandle(webviewId)) {
			initActivity();

			CoreWebView webView = WebViewRegistry.getWebView(webviewId);

			// An Android view can have only one parent, so the web view is detached before it is
			// added again.
			if (webView.getParent() != null) {
				((ViewGroup) webView.getParent()).removeView(webView);
			}
			// The web view is added last to the activity's content frame and so draws over the
			// existing content.
			ViewGroup parent = (ViewGroup) mLayoutView.getRootView().findViewById(
					android.R.id.content);
			parent.addView(webView);
		}
	}

	@Override
	final void onDestroy() {
		mDevListener = null;
		AdvItemManager.getInstance().unregister(mSlotToken, mSplashObserver);
		super.onDestroy();
	}

	/**
	 * Unlike the base, no destroy notice is sent; it tears the splash down as error and close do.
	 */
	@Override
	public final void destroyAdView() {
		onDestroy();
	}
	
	/**
	 * Events that arrive before a listener is set are dropped by the observer.
	 */
	public final void setJallaTixAdSplashListener(Object listener) {
		mDevListener = listener;
	}
}
