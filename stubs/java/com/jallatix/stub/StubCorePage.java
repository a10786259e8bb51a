/*
 * STAND-IN for the ad network's core page, which is not part of this repository. Under
 * Robolectric a WebView runs no script, so this class plays the page's part from Java: it reads
 * each script the SDK runs in the core web view (PluginBridgeManager logs every one) and calls
 * native plugins through the core web view's real JavaScript interface. It serves no ads: on a
 * slot it only creates and binds an empty web view and reports it shown.
 */
package com.jallatix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.cydenia.CoreWebView;
import com.cydenia.PluginBridgeManager;
import com.cydenia.WebViewRegistry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

public final class StubCorePage {
	private static final Pattern NOTICE = Pattern.compile(
			"(?s)" + PluginBridgeManager.CORE_WEBVIEW_ID + "\\.noticeJs\\('([^']*)',(.*)\\)");

	/** One noticeJs call that reached the page: a notice name or a callback id, and its payload. */
	public static final class Notice {
		public final String id;
		public final String payload;

		Notice(String id, String payload) {
			this.id = id;
			this.payload = payload;
		}

		@Override
		public String toString() {
			return id + " " + payload;
		}
	}

	private final List<Notice> received = new ArrayList<Notice>();
	private int logsRead = 0;
	private int nextCallbackId = 1;
	private boolean verbose = false;

	public StubCorePage verbose() {
		verbose = true;
		return this;
	}

	/** Calls a plugin the way the page script does; returns the callback id used. */
	public String call(String service, String action, String args) throws Exception {
		String callbackId = "cb" + (nextCallbackId++);
		CoreWebView core = WebViewRegistry.getWebView(PluginBridgeManager.CORE_WEBVIEW_ID);
		Object bridge = shadowOf(core).getJavascriptInterface(CoreWebView.BRIDGE_NAME);
		Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
		exec.setAccessible(true);
		exec.invoke(bridge, service, action, args, callbackId);
		return callbackId;
	}

	/** Says the page came up (or not). */
	public void ready(boolean up) throws Exception {
		call("CydeNiaJSManager", "ready", "[" + up + "]");
	}

	/** Every noticeJs the SDK has run in the core web view so far, in order. */
	public List<Notice> notices() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(PluginBridgeManager.TAG);
		for (; logsRead < logs.size(); logsRead++) {
			ShadowLog.LogItem item = logs.get(logsRead);
			Matcher m = NOTICE.matcher(item.msg);
			if (item.type == Log.DEBUG && m.matches()) {
				Notice notice = new Notice(m.group(1), m.group(2));
				received.add(notice);
				if (verbose) {
					System.out.println("page received: " + notice);
				}
			}
		}
		return received;
	}

	/** The answer the page got for a callback id, null while none came. */
	public JSONObject answer(String callbackId) throws Exception {
		for (Notice notice : notices()) {
			if (notice.id.equals(callbackId)) {
				return new JSONObject(notice.payload);
			}
		}
		return null;
	}

	/**
	 * Plays the page's part for each "advSlot" notice not handled yet: a web view for the slot in
	 * mode 0, bound to the slot, then event 21 (shown).
	 */
	public void serveSlots(int width, int height) throws Exception {
		int handled = 0;
		while (handled < notices().size()) {
			Notice notice = received.get(handled++);
			if (!"advSlot".equals(notice.id)) {
				continue;
			}
			Iterator<String> tokens = new JSONObject(notice.payload).keys();
			while (tokens.hasNext()) {
				String token = tokens.next();
				JSONObject frame = new JSONObject().put("top", 0).put("left", 0).put("width", width).put("height", height);
				call("CydeNiaUIManager", "createWebView", new JSONObject().put("webViewId", token).put("mode", 0)
						.put("frame", frame).put("contentSize", frame).toString());
				call("JallaTixJSAdPlugin", "bindAdView", new JSONArray().put(token).put(token).toString());
				call("JallaTixJSAdPlugin", "eventTrigger", new JSONArray().put(token).put(21).toString());
			}
		}
	}

	/** Runs the main looper until the condition holds; plugins off the UI run on a worker thread. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}
}
