/*
 * Base for Robolectric SDK tests: before each test it builds a set-up activity, gives it a
 * connected WiFi network, starts the SDK singleton with a publisher id and makes a fresh stub
 * page; after each test it destroys the SDK.
 */
package com.jallatix.android;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.cydenia.CoreWebView;
import com.cydenia.PluginBridgeManager;
import com.cydenia.WebViewRegistry;
import com.jallatix.stub.StubCorePage;
import com.jallatix.stub.StubDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the SDK as an app does, with the stand-in core page, and tears it down after. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	protected Activity activity;
	protected StubCorePage page;

	@Before
	public void startSdk() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before the SDK starts, so the network type name is already in place when
		// initialisation runs.
		StubDevice.setNetwork(activity, ConnectivityManager.TYPE_WIFI, "WIFI");
		JallaTixManager.getInstance().initJallaTixManager(activity, "Pub-ID");
		page = new StubCorePage();
	}

	@After
	public void stopSdk() {
		JallaTixManager.getInstance().destroy();
	}

	/**
	 * Looks up the core web view by its registry id, for use after startSdk has run.
	 */
	protected static CoreWebView core() {
		return WebViewRegistry.getWebView(PluginBridgeManager.CORE_WEBVIEW_ID);
	}
}
