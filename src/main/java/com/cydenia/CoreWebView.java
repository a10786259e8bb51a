package com.cydenia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cydenia.plugin.CorePlugin;
import com.cydenia.plugin.CydeNiaCallbackContext;
import com.cydenia.plugin.MainThread;

import java.io.File;
import java.util.ArrayList;

/**
 * A web view of the core: the core page itself or a window that the page creates. Each is made by
 * its WebViewHandle, which keeps the style the page gave it and applies it to the view.
 */
public class CoreWebView extends WebView {
	/** The name the page calls the bridge by: CydeNiaBridge.exec(service, action, args, callbackId). */
	public static final String BRIDGE_NAME = "CydeNiaBridge";

	private final WebViewHandle handle;
	private Activity activity;
	private Dialog dialog;
	private ProgressBar progressBar;
	private final ArrayList<View> styleViews = new ArrayList<View>(3);
	private boolean destroyed = false;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;

	private final WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			onHideCustomView();
			View root = getRootView();
			if (root instanceof ViewGroup) {
				((ViewGroup) root).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				customView = view;
				customViewCallback = callback;
			} else {
				callback.onCustomViewHidden();
			}
		}

		@Override
		public void onHideCustomView() {
			if (customView != null) {
				((ViewGroup) customView.getParent()).removeView(customView);
				customView = null;
				customViewCallback.onCustomViewHidden();
				customViewCallback = null;
			}
		}
	};

	private CoreWebView(Context context, WebViewHandle handle) {
		super(context);
		this.handle = handle;
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebViewClient(new CoreWebViewClient());
		setWebChromeClient(chromeClient);
		addJavascriptInterface(new Bridge(), BRIDGE_NAME);
	}

	/**
	 * What the page calls; the call is dispatched on the main thread with this view's id.
	 */
	public final class Bridge {
		@JavascriptInterface
		public void exec(final String service, final String action, final String args, final String callbackId) {
			if (MainThread.isMainThread()) {
				PluginBridgeManager.getInstance().dispatchCall(service, action, args, callbackId, handle.id);
			} else {
				MainThread.getInstance();
				MainThread.getHandler().post(new Runnable() {
					@Override
					public void run() {
						PluginBridgeManager.getInstance().dispatchCall(service, action, args, callbackId, handle.id);
					}
				});
			}
		}
	}

	WebViewHandle getHandle() {
		return handle;
	}

	public void attachTo(Activity activity) {
		this.activity = activity;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Runs the page's close function, then finishes the activity or dismisses the dialog showing
	 * this view.
	 */
	public void close() {
		if (handle.closeFunction != null) {
			PluginBridgeManager.getInstance().executeScript(handle.closeFunction);
		}
		if (activity != null) {
			activity.finish();
		} else if (dialog != null) {
			dialog.dismiss();
		}
	}

	public void destroyWebView() {
		if (destroyed) {
			return;
		}
		destroyed = true;
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		stopLoading();
		destroy();
	}

	/** 1 portrait, 2 landscape, else unspecified. */
	public int getOrientation() {
		return handle.rotateMode;
	}

	/** The frame the page gave, null when none. */
	public Rect getBounds() {
		return handle.frame == null ? null : new Rect(handle.frame);
	}

	/** The content size the page gave, as a Rect at 0,0. */
	public Rect getAdRect() {
		return handle.contentSize == null ? new Rect() : new Rect(handle.contentSize);
	}

	public boolean isVisible() {
		return isShown();
	}

	public WebChromeClient getChromeClient() {
		return chromeClient;
	}

	void setProgressVisible(boolean visible) {
		if (progressBar != null) {
			progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Called when a page finished loading: answers the loadWebView call that asked for it.
	 */
	void onPageLoaded() {
		setProgressVisible(false);
		if (handle.loadedCallback != null) {
			handle.loadedCallback.sendResultWithFlag(CorePlugin.OK_RESULT, false);
			handle.loadedCallback = null;
		}
	}

	private void onToolbarAction(String action) {
		if ("previous".equals(action)) {
			goBack();
		} else if ("next".equals(action)) {
			goForward();
		} else if ("close".equals(action)) {
			close();
		} else if ("refresh".equals(action)) {
			reload();
		} else if ("browser".equals(action) && getUrl() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		} else if ("share".equals(action) && getUrl() != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getUrl());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(Intent.createChooser(intent, null).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	private void applyStyle() {
		if (handle.background != null) {
			setBackgroundColor(handle.background);
		}
		setVerticalScrollBarEnabled(handle.scrollEnabled);
		setHorizontalScrollBarEnabled(handle.scrollEnabled);
		setOverScrollMode(handle.scrollEnabled ? OVER_SCROLL_IF_CONTENT_SCROLLS : OVER_SCROLL_NEVER);
		if (handle.closeButton != null) {
			Rect r = handle.closeButton;
			Button button = new Button(getContext());
			Drawable image = BitmapDrawable.createFromPath(getContext().getFilesDir() + File.separator
					+ "toolbaricon" + File.separator + "close2.png");
			if (image != null) {
				button.setBackgroundDrawable(image);
			} else {
				button.setText("Close");
			}
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});
			addStyleView(button, new LayoutParams(r.width(), r.height(), r.left, r.top));
		}
		if (handle.toolBar != null) {
			ToolbarView toolbar = new ToolbarView(getContext());
			toolbar.setButtons(handle.toolBar);
			toolbar.setOnActionListener(new ToolbarView.ActionListener() {
				@Override
				public void onAction(String action) {
					onToolbarAction(action);
				}
			});
			int height = (int) (44 * getResources().getDisplayMetrics().density);
			int top = handle.frame != null ? Math.max(0, handle.frame.height() - height) : 0;
			addStyleView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, height, 0, top));
		}
		if (handle.showProgress && progressBar == null) {
			progressBar = new ProgressBar(getContext());
			addStyleView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
		}
	}

	private void addStyleView(View child, LayoutParams params) {
		addView(child, params);
		styleViews.add(child);
	}

	/**
	 * The page's settings for one web view, kept by id in WebViewRegistry; the view itself is built
	 * once, by createView.
	 */
	public static class WebViewHandle {
		private final String id;
		private final int layoutScheme;
		private CoreWebView view;
		private String pendingUrl;
		private int rotateMode;
		private Integer background;
		private Rect frame;
		private Rect contentSize;
		private Rect closeButton;
		private String[] toolBar;
		private boolean scrollEnabled = true;
		private boolean showProgress;
		private String closeFunction;
		private CydeNiaCallbackContext loadedCallback;

		public WebViewHandle(String id, int layoutScheme) {
			this.id = id;
			this.layoutScheme = layoutScheme;
		}

		public int getLayoutScheme() {
			return layoutScheme;
		}

		public CoreWebView createView(Context context) {
			if (view == null) {
				view = new CoreWebView(context, this);
				view.applyStyle();
				if (pendingUrl != null) {
					view.loadUrl(pendingUrl);
					pendingUrl = null;
				}
			}
			return view;
		}

		public CoreWebView getView() {
			return view;
		}

		public void loadUrl(String url) {
			if (view != null) {
				view.setProgressVisible(true);
				view.loadUrl(url);
			} else {
				pendingUrl = url;
			}
		}

		public void attach(Context context) {
			createView(context);
			if (context instanceof Activity) {
				view.attachTo((Activity) context);
			}
		}

		public void destroy() {
			if (view != null) {
				view.destroyWebView();
				view = null;
			}
		}

		public void setRotateMode(int rotateMode) {
			this.rotateMode = rotateMode;
		}

		public void setBackground(int color) {
			background = color;
			restyle();
		}

		public void setFrame(int top, int left, int width, int height) {
			frame = new Rect(left, top, left + width, top + height);
		}

		public void setContentSize(int width, int height) {
			contentSize = new Rect(0, 0, width, height);
		}

		public void setCloseButton(int top, int left, int width, int height) {
			closeButton = new Rect(left, top, left + width, top + height);
			restyle();
		}

		public void setToolBar(String[] buttons) {
			toolBar = buttons;
			restyle();
		}

		public void setScrollEnabled(int canScroll) {
			scrollEnabled = canScroll != 0;
			restyle();
		}

		public void setShowProgress(boolean show) {
			showProgress = show;
			restyle();
		}

		public void setCloseFunction(String script) {
			closeFunction = script;
		}

		/**
		 * With wanted, the loadWebView call is answered again once the page has loaded.
		 */
		public void setLoadedCallback(boolean wanted, CydeNiaCallbackContext callbackContext) {
			loadedCallback = wanted ? callbackContext : null;
		}

		private void restyle() {
			if (view != null) {
				for (View child : view.styleViews) {
					view.removeView(child);
				}
				view.styleViews.clear();
				view.progressBar = null;
				view.applyStyle();
			}
		}
	}
}
