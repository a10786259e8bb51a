/*
 * Tests how starting the SDK sets up app info and paths and loads the core page from the versioned
 * files folder. It also checks that notices wait until the page reports ready. A page that reports
 * failure, stays silent for five seconds or fails to load is replaced by the fallback version, and
 * that choice holds across restarts. Other tests cover a test URL loaded as given, sensor
 * listeners released on destroy, and plugin calls answered to the web view that made them, with
 * status codes for unknown services, actions and bad arguments.
 */
package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.cydenia.AppPaths;
import com.cydenia.ConfigManager;
import com.cydenia.CoreWebView;
import com.cydenia.PluginBridgeManager;
import com.cydenia.WebViewRegistry;
import com.jallatix.stub.StubCorePage;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;

public class CoreBridgeTest extends SdkTestCase {

	private String pageUrl(String version) {
		// The page lives at JallaTix/<version>/index.html under the app's files folder, loaded as
		// a file URL.
		return "file://" + activity.getFilesDir().getAbsolutePath() + "/JallaTix/" + version + "/index.html";
	}

	private List<StubCorePage.Notice> awaitNotices(final int count) throws Exception {
		// Waits for at least count notices and returns them all, so later indices stay in the
		// order they arrived.
		StubCorePage.await(() -> page.notices().size() >= count);
		return page.notices();
	}

	@Test
	public void startLoadsTheCorePageAndQueuesTheFirstNotices() throws Exception {
		assertEquals(pageUrl("6.0.5"), shadowOf(core()).getLastLoadedUrl());
		assertEquals("pub-id", activity.getSharedPreferences("JallaTix", 0).getString("pid", null));
		assertEquals("com.jallatix.android", JallaTixAppInfo.sPackageName);
		assertEquals("JallaTix SDK", JallaTixAppInfo.sAppName);
		// The app version is 6.0.5 with its dots removed.
		assertEquals("605", JallaTixAppInfo.sAppVersion);
		assertEquals("jallaTixSDK", JallaTixAppInfo.sChannel);
		assertEquals(JallaTixActivity.class, WebViewRegistry.activityClass);
		assertEquals("com.jallatix.android", AppPaths.packageName);
		assertEquals(activity.getFilesDir().getAbsolutePath() + "/", AppPaths.filesDir);
		// Runs whatever was posted to the main looper, so the empty check also covers posted work.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("nothing reaches the page before it is ready", page.notices().isEmpty());

		page.ready(true);
		// The first three arrive in order: business with the app key and SDK version, the network
		// state, then a status 1 answer.
		List<StubCorePage.Notice> notices = awaitNotices(3);
		assertEquals("business", notices.get(0).id);
		JSONObject business = new JSONObject(notices.get(0).payload);
		assertEquals("pub-id", business.getString("appKey"));
		assertEquals("6.0.5", business.getString("sdkVersion"));
		assertEquals("networkStateChanged", notices.get(1).id);
		assertEquals("\"WIFI\"", notices.get(1).payload);
		assertEquals(1, new JSONObject(notices.get(2).payload).getInt("status"));
	}

	@Test
	public void eventsReachThePageThroughTheManager() throws Exception {
		page.ready(true);
		awaitNotices(3);
		JallaTixManager manager = JallaTixManager.getInstance();
		manager.trackSystemEvent(activity, "Pub-ID", JallaTixEnviroment.App_Launching_Event);
		manager.trackSystemEvent(activity, "Pub-ID", JallaTixEnviroment.App_Terminating_Event);
		manager.trackCustomEvent(activity, "Pub-ID", "level", "3");
		manager.trackStreamEvent(activity, "Pub-ID", "s");
		// Four notices beyond the first three: two document events, then the custom and stream
		// events at indices 5 and 6.
		List<StubCorePage.Notice> notices = awaitNotices(7);
		assertEquals("fireDocumentEvent \"active\"", notices.get(3).toString());
		assertEquals("fireDocumentEvent \"resign\"", notices.get(4).toString());
		assertEquals("level", new JSONObject(notices.get(5).payload).getString("name"));
		assertEquals("s", new JSONObject(notices.get(6).payload).getString("data"));
		assertEquals("6.0.5", manager.getSdkVersion());
	}

	@Test
	public void aPageThatSaysItFailedIsReplacedByTheFallbackAcrossStarts() throws Exception {
		ConfigManager.getInstance().setVersionState("5.9.0", true);
		// The page reports that it failed to start, with 5.9.0 marked as a usable version.
		page.ready(false);
		// After the pause the URL is still 6.0.5, because the fallback load goes through the main
		// thread.
		Thread.sleep(300);
		assertEquals("the fallback is loaded on the main thread", pageUrl("6.0.5"), shadowOf(core()).getLastLoadedUrl());
		StubCorePage.await(() -> pageUrl("5.9.0").equals(shadowOf(core()).getLastLoadedUrl()));

		JallaTixManager.getInstance().destroy();
		// After a restart, the SDK starts on 5.9.0 directly.
		JallaTixManager.getInstance().initJallaTixManager(activity, "Pub-ID");
		assertEquals(pageUrl("5.9.0"), shadowOf(core()).getLastLoadedUrl());
	}

	@Test
	public void aSecureTestUrlIsLoadedAsGiven() throws Exception {
		JallaTixManager.getInstance().destroy();
		// A static setting, so finally clears it to keep it from leaking into later tests.
		ConfigManager.Config.sTestUrl = "https://example.org/core/index.html";
		try {
			JallaTixManager.getInstance().initJallaTixManager(activity, "Pub-ID");
			assertEquals("https://example.org/core/index.html", shadowOf(core()).getLastLoadedUrl());
		} finally {
			ConfigManager.Config.sTestUrl = null;
		}
	}

	@Test
	public void theCompassModuleStopsListeningWhenTheSdkIsDestroyed() throws Exception {
		SensorManager sensors = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Both an accelerometer and a magnetic sensor are present, yet a single listener is
		// registered.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		JallaTixSensorModule.getInstance();
		assertEquals(1, shadowOf(sensors).getListeners().size());
		JallaTixManager.getInstance().destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		JallaTixManager.getInstance().initJallaTixManager(activity, "Pub-ID");
		JallaTixSensorModule.getInstance();
		assertEquals(1, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void aPageSilentForFiveSecondsOrFailingToLoadIsReplaced() throws Exception {
		ConfigManager.getInstance().setVersionState("5.9.0", true);
		shadowOf(core()).getWebViewClient().onPageFinished(core(), pageUrl("6.0.5"));
		// onPageFinished starts a five-second wait for ready: at 4900 ms the page is still 6.0.5,
		// and after 5100 ms it is 5.9.0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertEquals(pageUrl("6.0.5"), shadowOf(core()).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(pageUrl("5.9.0"), shadowOf(core()).getLastLoadedUrl());

		// 5.9.0 fails to load: it is no longer the fallback, so the configured version comes back
		shadowOf(core()).getWebViewClient().onReceivedError(core(), -2, "failed", pageUrl("5.9.0"));
		assertEquals(pageUrl("6.0.5"), shadowOf(core()).getLastLoadedUrl());
	}

	@Test
	public void aPageThatCameUpInTimeIsKept() throws Exception {
		shadowOf(core()).getWebViewClient().onPageFinished(core(), pageUrl("6.0.5"));
		page.ready(true);
		awaitNotices(3);
		// Idles past the five-second window; a last URL starting with javascript: means only
		// notices were sent and no page was reloaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue("no page was loaded after the answers", shadowOf(core()).getLastLoadedUrl().startsWith("javascript:"));
		// A page that came up in time becomes the fallback version.
		assertEquals("6.0.5", ConfigManager.getInstance().getFallbackVersion());
	}

	@Test
	public void answersGoToTheCallingWebViewUnderItsCallbackId() throws Exception {
		page.ready(true);
		String created = page.call("CydeNiaUIManager", "createWebView", "{\"webViewId\":\"w1\",\"mode\":0}");
		String exists = page.call("CydeNiaUIManager", "existWebView", "[\"w1\"]");
		// Three startup notices plus the two answers.
		awaitNotices(5);
		assertEquals(1, page.answer(created).getInt("status"));
		assertTrue(page.answer(exists).getBoolean("message"));

		CoreWebView w1 = WebViewRegistry.getWebView("w1");
		Object bridge = shadowOf(w1).getJavascriptInterface(CoreWebView.BRIDGE_NAME);
		// Calls exec on w1's own bridge by reflection, as w1's page would, with the callback id
		// w1cb.
		Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
		exec.setAccessible(true);
		exec.invoke(bridge, "CydeNiaUIManager", "existWebView", "[\"nope\"]", "w1cb");
		// The answer is loaded into w1 as a javascript: URL that calls noticeJs on the core page
		// object under the given id.
		assertEquals("javascript:" + PluginBridgeManager.CORE_WEBVIEW_ID + ".noticeJs('w1cb',{\"status\":1,\"message\":false,\"keepCallback\":false})",
				shadowOf(w1).getLastLoadedUrl());
		assertNull("the core page got no answer for it", page.answer("w1cb"));
	}

	@Test
	public void unknownServicesActionsAndBadArgumentsAreRefused() throws Exception {
		page.ready(true);
		String service = page.call("NoSuchPlugin", "x", "[]");
		String action = page.call("CydeNiaUIManager", "noSuchAction", "[]");
		// Arguments that are not JSON, and ready called with an empty array, both answer status 9.
		String args = page.call("CydeNiaUIManager", "existWebView", "not json");
		String readyArgs = page.call("CydeNiaJSManager", "ready", "[]");
		// Three startup notices plus the four answers.
		awaitNotices(7);
		assertEquals("Class not found", page.answer(service).getString("message"));
		// An unknown service answers status 2 with "Class not found", while an unknown action
		// answers 7.
		assertEquals(2, page.answer(service).getInt("status"));
		assertEquals(7, page.answer(action).getInt("status"));
		assertEquals(9, page.answer(args).getInt("status"));
		assertEquals(9, page.answer(readyArgs).getInt("status"));
		assertFalse(page.notices().isEmpty());
	}
}
