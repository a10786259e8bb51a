/*
 * Shows the view of a registered web view handle inside a full-screen translucent dialog, placed
 * by the view's bounds in an absolute layout. The constructor keeps the id from the Intent's
 * "webview_id" extra. onCreate builds the view from that handle and registers a
 * configuration-change receiver that lays it out again, and dismiss tears down the view, the
 * registry entry and the receiver.
 */
package com.cydenia;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;

public final class WebViewDialog extends Dialog {
	protected String webViewId;
	protected CoreWebView webView;
	protected AbsoluteLayout layoutContent;
	
	/**
	 * Only the id is read here. The handle is looked up in onCreate, so it must already be in
	 * WebViewRegistry when the dialog is shown.
	 */
	public WebViewDialog(Context context, Intent intent) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		webViewId=intent.getStringExtra("webview_id");
	}
	
	@Override
	public void onBackPressed() {
		// Back walks the web view's history first and closes the dialog only when there is no
		// earlier page.
		if(webView!=null && webView.canGoBack()) {
			webView.goBack();
		}
		else
			super.onBackPressed();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Destroys the view, then removeHandle drops the registry entry and destroys the handle,
		// so the id no longer resolves to a handle.
		webView.destroyWebView();
		WebViewRegistry.removeHandle(webViewId);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and that exception is swallowed here.
		try {
			getContext().getApplicationContext().unregisterReceiver(configChangeReceiver);
		}
		catch(Exception ex) {
		}
	}
	
	/**
	 * Portrait uses the bounds as stored, and any other orientation swaps width and height, e.g. a
	 * 320x480 rect at (0,0) becomes 480 wide and 320 high. Without bounds the view fills the
	 * layout.
	 */
	private BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(layoutContent != null && webView != null) {
				LayoutParams lp;
				Rect r=webView.getBounds();
				if(r!=null) {
					if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
						lp=new LayoutParams(r.width(), r.height(), r.left, r.top);
					else
						lp=new LayoutParams(r.height(), r.width(), r.left, r.top);
				}
				else
					lp=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0);
				layoutContent.updateViewLayout(webView, lp);
			}
		}
	};
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		webView=WebViewRegistry.getHandle(webViewId).createView(getContext());
        webView.setDialog(this);
        // A view can have only one parent and addView would throw, so the view is first detached
        // from wherever the handle had placed it.
        if(webView.getParent()!=null)
            ((ViewGroup)webView.getParent()).removeView(webView);
        layoutContent = new AbsoluteLayout(getContext());
        setContentView(layoutContent);
        LayoutParams lp;
        Rect r=webView.getBounds();
        if(r!=null) {
        	if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        		lp=new LayoutParams(r.width(), r.height(), r.left, r.top);
        	else
        		lp=new LayoutParams(r.height(), r.width(), r.left, r.top);
        }
        else
        	lp=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0);
        layoutContent.addView(webView, lp);
        
        // Registered on the application context, the same context dismiss unregisters from.
        getContext().getApplicationContext().registerReceiver(configChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
	}
}
