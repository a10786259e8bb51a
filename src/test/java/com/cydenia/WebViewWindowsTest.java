/*
 * Exercises the UI plugin's WebView windows: creating a view with its frame and style, loading it,
 * driving its toolbar and notices, and showing it embedded, in JallaTixActivity, in a dialog or in
 * CydeNiaUIActivity. Every action is posted to CydeNiaUIManager through the stub core page, and
 * its answers are read back by callback id. Views are looked up in WebViewRegistry, whose handle
 * for an id must be gone once the window closes.
 */
package com.cydenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cydenia.util.AdvItemManager;
import com.jallatix.android.JallaTixActivity;
import com.jallatix.android.SdkTestCase;
import com.jallatix.stub.StubCorePage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class WebViewWindowsTest extends SdkTestCase {

	private JSONObject ui(String action, String args) throws Exception {
		// Returns only the first answer; actions that keep their callback may post more, which
		// answers collects.
		String callbackId = page.call("CydeNiaUIManager", action, args);
		return answers(callbackId).get(0);
	}

	/**
	 * Once at least one answer exists, collects every answer posted under the id, oldest first.
	 */
	private List<JSONObject> answers(String callbackId) throws Exception {
		page.ready(true);
		StubCorePage.await(() -> page.answer(callbackId) != null);
		List<JSONObject> answers = new ArrayList<JSONObject>();
		for (StubCorePage.Notice notice : page.notices()) {
			if (notice.id.equals(callbackId)) {
				answers.add(new JSONObject(notice.payload));
			}
		}
		return answers;
	}

	/**
	 * Returns the first direct child of the type, or null; nested children are not searched.
	 */
	private static <T extends View> T child(ViewGroup parent, Class<T> type) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (type.isInstance(parent.getChildAt(i))) {
				return type.cast(parent.getChildAt(i));
			}
		}
		return null;
	}

	private Intent openedIntent(String id) throws Exception {
		// Opening must answer 1; the window it starts is then taken from the activity's started
		// list.
		assertEquals(1, ui("openWebView", "{\"webViewId\":\"" + id + "\"}").getInt("status"));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void embeddedViewTakesItsStyleAndLoads() throws Exception {
		assertEquals(1, ui("createWebView", "{\"webViewId\":\"e1\",\"mode\":0,\"rotateMode\":2,\"background\":[255,0,0,1],"
				+ "\"frame\":{\"top\":10,\"left\":20,\"width\":300,\"height\":200},\"contentSize\":{\"width\":600,\"height\":400},"
				+ "\"toolBar\":[\"close\",\"previous\",\"next\",\"refresh\",\"browser\",\"share\"],\"canScroll\":0,\"showProgress\":true}").getInt("status"));
		// Creating the same id a second time answers 4.
		assertEquals(4, ui("createWebView", "{\"webViewId\":\"e1\",\"mode\":0}").getInt("status"));
		CoreWebView view = WebViewRegistry.getWebView("e1");
		assertSame("no context registered for e1: the core page's", core().getContext(), view.getContext());
		assertEquals(2, view.getOrientation());
		// Frame top 10, left 20, width 300 and height 200 give bounds from (20, 10) to (320, 210).
		assertEquals(new Rect(20, 10, 320, 210), view.getBounds());
		assertEquals(600, view.getAdRect().width());
		// A background of [255, 0, 0, 1] as red, green, blue and alpha gives opaque red.
		assertEquals(Color.RED, shadowOf(view).getBackgroundColor());
		// canScroll 0 turns off the vertical scroll bar.
		assertFalse(view.isVerticalScrollBarEnabled());
		JSONObject frame = ui("getWebViewFrame", "[\"e1\"]").getJSONObject("message");
		assertEquals(300, frame.getInt("width"));
		assertEquals(10, frame.getInt("top"));

		// With loadedCallback true the load answers twice: first with keepCallback true while
		// loading, then with false after onPageFinished; the progress bar is visible in between
		// and gone afterwards.
		String load = page.call("CydeNiaUIManager", "loadWebView", "{\"webViewId\":\"e1\",\"url\":\"http://127.0.0.1/ad\",\"loadedCallback\":true}");
		assertEquals("http://127.0.0.1/ad", shadowOf(view).getLastLoadedUrl());
		ProgressBar progress = child(view, ProgressBar.class);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertTrue(answers(load).get(0).getBoolean("keepCallback"));
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1/ad");
		assertEquals(View.GONE, progress.getVisibility());
		StubCorePage.await(() -> answers(load).size() == 2);
		assertFalse(answers(load).get(1).getBoolean("keepCallback"));

		ToolbarView toolbar = child(view, ToolbarView.class);
		shadowOf(view).setCanGoBack(true);
		// Each toolbar entry is a group whose first child is the button; clicking entries 1
		// through 6 leads to one goBack, one reload, a share of the current URL and a browser view
		// of it.
		for (int i = 1; i <= 6; i++) {
			((ViewGroup) toolbar.getChildAt(i)).getChildAt(0).performClick();
		}
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertEquals(1, shadowOf(view).getReloadInvocations());
		Intent share = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("http://127.0.0.1/ad", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/ad", browser.getDataString());

		ui("notice", "{\"webViewId\":\"e1\",\"message\":\"go()\"}");
		// A notice runs its message in the view as a javascript: URL.
		assertEquals("javascript:go()", shadowOf(view).getLastLoadedUrl());
		final Object[] got = new Object[1];
		AdvItemManager.getInstance().register("k", (key, value) -> got[0] = value);
		// sendNotice hands the JSON object to the AdvItemManager listener registered under its
		// key.
		ui("sendNotice", "[\"k\",{\"a\":1}]");
		assertEquals(1, ((JSONObject) got[0]).getInt("a"));
		assertTrue(ui("existWebView", "[\"e1\"]").getBoolean("message"));
		// A view that was never attached to a window reports not visible.
		assertFalse(ui("isWebViewVisible", "[\"e1\"]").getBoolean("message"));
		ui("removeWebView", "[\"e1\"]");
		assertFalse(ui("existWebView", "[\"e1\"]").getBoolean("message"));
	}

	@Test
	public void unknownIdsAreRefused() throws Exception {
		// Each action on an id that has no view answers 0.
		assertEquals(0, ui("loadWebView", "{\"webViewId\":\"x\",\"url\":\"u\"}").getInt("status"));
		assertEquals(0, ui("notice", "{\"webViewId\":\"x\",\"message\":\"m\"}").getInt("status"));
		assertEquals(0, ui("setWebViewStyle", "{\"webViewId\":\"x\"}").getInt("status"));
		assertEquals(0, ui("getWebViewFrame", "[\"x\"]").getInt("status"));
		assertEquals(0, ui("setCloseFunction", "[\"x\",\"f()\"]").getInt("status"));
	}

	@Test
	public void activityWindowShowsTheViewGoesBackAndCloses() throws Exception {
		ui("createWebView", "{\"webViewId\":\"a1\",\"mode\":1,\"frame\":{\"top\":5,\"left\":0,\"width\":320,\"height\":480}}");
		ui("loadWebView", "{\"webViewId\":\"a1\",\"url\":\"http://127.0.0.1/a\"}");
		// Style and close function can be set before the window opens; the window applies them
		// when it shows the view.
		ui("setWebViewStyle", "{\"webViewId\":\"a1\",\"rotateMode\":1,\"closeBtn\":{\"top\":0,\"left\":0,\"width\":40,\"height\":40}}");
		ui("setCloseFunction", "[\"a1\",\"closed()\"]");
		Intent intent = openedIntent("a1");
		assertEquals(JallaTixActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<JallaTixActivity> controller = Robolectric.buildActivity(JallaTixActivity.class, intent).setup();
		JallaTixActivity window = controller.get();
		CoreWebView view = WebViewRegistry.getWebView("a1");
		assertSame(window, view.getContext());
		assertEquals("http://127.0.0.1/a", shadowOf(view).getLastLoadedUrl());
		// rotateMode 1 locks portrait, and the view keeps the frame's width of 320.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, window.getRequestedOrientation());
		assertEquals(320, view.getLayoutParams().width);
		assertTrue(view.isVisible());

		shadowOf(view).setCanGoBack(true);
		// Back goes back in the view's history while it can, and finishes the window only
		// otherwise.
		window.onBackPressed();
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(window.isFinishing());
		shadowOf(view).setCanGoBack(false);
		window.onBackPressed();
		assertTrue(window.isFinishing());

		// A second window for the same id shows a Close button built from closeBtn.
		controller = Robolectric.buildActivity(JallaTixActivity.class, openedIntent("a1")).setup();
		Button close = child(WebViewRegistry.getWebView("a1"), Button.class);
		assertEquals("Close", close.getText().toString());
		close.performClick();
		assertTrue(controller.get().isFinishing());
		// Closing runs the close function closed(), which the stub logs under the bridge's tag.
		StubCorePage.await(() -> ShadowLog.getLogsForTag(PluginBridgeManager.TAG).stream().anyMatch(l -> l.msg.equals("closed()")));
		controller.destroy();
		assertFalse("the window's close released the handle", WebViewRegistry.hasHandle("a1"));
	}

	@Test
	public void dialogWindowShowsTheViewAndClosing() throws Exception {
		ui("createWebView", "{\"webViewId\":\"d1\",\"mode\":2}");
		// Mode 2 shows the view in a dialog.
		ui("openWebView", "{\"webViewId\":\"d1\"}");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(WebViewRegistry.getWebView("d1").getParent() != null);
		ui("closeWebView", "[\"d1\"]");
		// closeWebView dismisses the dialog and drops the handle.
		assertFalse(dialog.isShowing());
		assertNull(WebViewRegistry.getHandle("d1"));
	}

	@Test
	public void uiActivityShowsAWebViewById() throws Exception {
		ui("createWebView", "{\"webViewId\":\"u1\",\"mode\":0,\"rotateMode\":2}");
		CydeNiaUIActivity window = Robolectric.buildActivity(CydeNiaUIActivity.class,
				new Intent().putExtra("webview_id", "u1")).setup().get();
		// The view is placed in the activity's layout, and rotateMode 2 locks landscape.
		assertSame(window.layout, WebViewRegistry.getWebView("u1").getParent());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, window.getRequestedOrientation());
		// Back finishes this window and releases the view's handle.
		window.onBackPressed();
		assertTrue(window.isFinishing());
		assertFalse(WebViewRegistry.hasHandle("u1"));
	}
}
