package com.cydenia;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a core web view's progress while a page loads and answers its loaded callback.
 */
public class CoreWebViewClient extends WebViewClient {

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (view instanceof CoreWebView) {
			((CoreWebView) view).setProgressVisible(true);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (view instanceof CoreWebView) {
			((CoreWebView) view).onPageLoaded();
		}
	}
}
