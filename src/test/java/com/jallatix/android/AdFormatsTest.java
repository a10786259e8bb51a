/*
 * Tests the banner, poster, splash and product placement ad formats through the stub core page.
 * Creating an ad object is expected to post an "advSlot" notice whose single key is the slot
 * token, and slot() reads it back. Tests then create and bind a web view for that token through
 * page calls and fire event codes through eventTrigger. They check which listener calls followed,
 * as recorded by a proxy into calls, together with the views, window flags and orientation the
 * format changes.
 */
package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cydenia.CoreWebView;
import com.cydenia.WebViewRegistry;
import com.jallatix.stub.StubCorePage;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AdFormatsTest extends SdkTestCase {
	/**
	 * Synchronized because listener calls may come from threads other than the test's.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** A listener that records the name of each call it gets, and whether it came off the main thread. */
	@SuppressWarnings("unchecked")
	private <T> T recorder(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// The suffix makes any call that arrives off the main looper fail the exact-list
			// assertions.
			calls.add(Looper.myLooper() == Looper.getMainLooper() ? method.getName() : method.getName() + " off the main thread");
			return null;
		});
	}

	/** The token of the newest "advSlot" notice, checking its displayType. */
	private String slot(int displayType) throws Exception {
		// Marks the page ready so notices waiting for it reach the page, then waits for an advSlot
		// notice.
		page.ready(true);
		StubCorePage.await(() -> lastNotice("advSlot") != null);
		JSONObject slot = new JSONObject(lastNotice("advSlot").payload);
		// The payload's first key is the token, and its entry carries the displayType that each
		// format is checked against.
		String token = slot.keys().next();
		assertEquals(displayType, slot.getJSONObject(token).getInt("displayType"));
		return token;
	}

	private StubCorePage.Notice lastNotice(String id) {
		List<StubCorePage.Notice> notices = page.notices();
		// Walks backwards, so the newest notice with that id wins.
		for (int i = notices.size() - 1; i >= 0; i--) {
			if (notices.get(i).id.equals(id)) {
				return notices.get(i);
			}
		}
		return null;
	}

	private String events(String token, int... codes) throws Exception {
		String last = null;
		for (int code : codes) {
			// Each code is sent as its own eventTrigger call, and only the last call's answer is
			// awaited.
			last = page.call("JallaTixJSAdPlugin", "eventTrigger", new JSONArray().put(token).put(code).toString());
		}
		final String callbackId = last;
		StubCorePage.await(() -> page.answer(callbackId) != null);
		return callbackId;
	}

	/** An event that ends the ad is answered OK and destroys the slot's web view. */
	private void endsWith(String token, int code) throws Exception {
		// Read before the event, since afterwards the registry no longer holds the token.
		CoreWebView webView = WebViewRegistry.getWebView(token);
		assertEquals(1, page.answer(events(token, code)).getInt("status"));
		assertFalse("the slot's web view is released", WebViewRegistry.hasHandle(token));
		assertTrue(shadowOf(webView).wasDestroyCalled());
	}

	private void bind(String token, JSONObject style) throws Exception {
		// Creates a web view named by the slot token with the given style, then binds the slot to
		// that view.
		page.call("CydeNiaUIManager", "createWebView", style.put("webViewId", token).put("mode", 0).toString());
		final String id = page.call("JallaTixJSAdPlugin", "bindAdView", new JSONArray().put(token).put(token).toString());
		StubCorePage.await(() -> page.answer(id) != null);
	}

	private static JSONObject frame(int width, int height) throws Exception {
		return new JSONObject().put("top", 0).put("left", 0).put("width", width).put("height", height);
	}

	@Test
	public void bannerSettingsBindingAndEvents() throws Exception {
		JallaTixAdBanner banner = new JallaTixAdBanner(activity);
		banner.setJallaTixAdBannerListener(recorder(JallaTixAdBannerListener.class));
		String token = slot(0);

		banner.setAnimeType(JallaTixAnimeType.Anime_Fade);
		banner.setAdRefreshInterval(JallaTixEnviroment.AdRefreshInterval.Ad_Refresh_60);
		assertEquals(JallaTixAnimeType.Anime_Fade, banner.getAnimeType());
		// The getter reports 5 after setting Ad_Refresh_60, while the update notice below carries
		// intervaltime 60.
		assertEquals(Integer.valueOf(5), banner.getAdRefreshInterval());
		// Waits for an updateAdvSlot notice that includes intervaltime, since the animation
		// setting may post its own update first.
		StubCorePage.await(() -> lastNotice("updateAdvSlot") != null && lastNotice("updateAdvSlot").payload.contains("intervaltime"));
		assertEquals(60, new JSONObject(lastNotice("updateAdvSlot").payload).getJSONObject(token).getInt("intervaltime"));

		bind(token, new JSONObject().put("frame", frame(320, 50)));
		ViewGroup view = (ViewGroup) banner.getAdView();
		// The bound web view becomes the banner view's only child asynchronously.
		StubCorePage.await(() -> view.getChildCount() == 1);
		assertSame(WebViewRegistry.getWebView(token), view.getChildAt(0));
		assertEquals(320, view.getChildAt(0).getLayoutParams().width);
		assertEquals(50, view.getChildAt(0).getLayoutParams().height);

		// In order: 21 show, 31 click, 41 popup, 40 hide, 10 and 20 error; 11 adds no listener
		// call, so six calls in all.
		events(token, 21, 31, 41, 40, 10, 20, 11);
		assertEquals(List.of("onJallaTixBannerShow", "onJallaTixBannerClick", "onJallaTixBannerPopupWindow",
				"onJallaTixBannerHideWindow", "onJallaTixBannerError", "onJallaTixBannerError"), calls);

		banner.destroyAdView();
		StubCorePage.await(() -> lastNotice("destroyAdv") != null);
		// The payload is the token as a quoted JSON string.
		assertEquals("\"" + token + "\"", lastNotice("destroyAdv").payload);
		events(token, 21);
		// Still the six calls from before the destroy.
		assertEquals("no event after destroy", 6, calls.size());
	}

	@Test
	public void bannerCloseTearsItDownAndAFailedCoreGivesMinusOne() throws Exception {
		JallaTixAdBanner banner = new JallaTixAdBanner(activity, Robolectric.buildAttributeSet().build());
		banner.setJallaTixAdBannerListener(recorder(JallaTixAdBannerListener.class));
		activity.setContentView(banner.getAdView());
		String token = slot(0);
		bind(token, new JSONObject().put("frame", frame(320, 50)));
		// Code 30 closes the banner, answers OK and destroys its web view; event 21 after that
		// reaches no listener.
		endsWith(token, 30);
		events(token, 21);
		assertEquals(List.of("onJallaTixBannerClose"), calls);

		JallaTixAdBanner failed = new JallaTixAdBanner((Context) null);
		// A banner built with a null context reports -1 from both getters.
		assertEquals(-1, failed.getAnimeType());
		assertEquals(Integer.valueOf(-1), failed.getAdRefreshInterval());
	}

	@Test
	public void posterShowsAndEndsOnCloseOrError() throws Exception {
		JallaTixAdPoster poster = new JallaTixAdPoster(activity);
		poster.setJallaTixAdPosterListener(recorder(JallaTixAdPosterListener.class));
		String token = slot(1);
		poster.show();
		Context other = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		// Each show posts its own showAdv notice; the second one records the other activity as the
		// slot's context.
		poster.show(other);
		StubCorePage.await(() -> page.notices().stream().filter(n -> n.id.equals("showAdv")).count() == 2);
		assertEquals("\"" + token + "\"", lastNotice("showAdv").payload);
		assertSame(other, WebViewRegistry.getContext(token));
		bind(token, new JSONObject());
		// 11 is pre-show and 31 is click; 30 then closes the poster, and a later 31 adds nothing.
		events(token, 11, 31);
		endsWith(token, 30);
		events(token, 31);
		assertEquals(List.of("onJallaTixPosterPreShow", "onJallaTixPosterClick", "onJallaTixPosterClose"), calls);

		calls.clear();
		JallaTixAdPoster second = new JallaTixAdPoster(activity);
		second.setJallaTixAdPosterListener(recorder(JallaTixAdPosterListener.class));
		// After error 20, code 11 no longer gives pre-show, so error is the only call.
		events(slot(1), 20, 11);
		assertEquals(List.of("onJallaTixPosterError"), calls);
	}

	@Test
	public void splashTakesOverTheActivityAndPutsItBack() throws Exception {
		FrameLayout layoutView = new FrameLayout(activity);
		activity.setContentView(layoutView);
		int orientation = activity.getRequestedOrientation();
		JallaTixAdSplash splash = new JallaTixAdSplash(activity, layoutView, JallaTixAdSplash.ORIENTATION_LANDSCAPE);
		splash.setJallaTixAdSplashListener(recorder(JallaTixAdSplashListener.class));
		String token = slot(2);
		// Landscape is sent to the page as orientation 2 in the slot notice.
		assertEquals(2, new JSONObject(lastNotice("advSlot").payload).getJSONObject(token).getInt("orientation"));

		bind(token, new JSONObject());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Binding moves the splash's web view into the activity's content frame.
		StubCorePage.await(() -> WebViewRegistry.getWebView(token).getParent() == content);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		events(token, 21, 30);
		StubCorePage.await(() -> calls.size() == 2);
		assertEquals(List.of("onJallaTixSplashShow", "onJallaTixSplashClose"), calls);
		// Closing with 30 clears the fullscreen flag and restores the orientation noted before the
		// splash.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(orientation, activity.getRequestedOrientation());

		calls.clear();
		JallaTixAdSplash failing = new JallaTixAdSplash(activity, layoutView, JallaTixAdSplash.ORIENTATION_PORTRAIT);
		failing.setJallaTixAdSplashListener(recorder(JallaTixAdSplashListener.class));
		String failingToken = slot(2);
		bind(failingToken, new JSONObject());
		StubCorePage.await(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// An error after binding gives only the error call; the later 21 brings no show call.
		events(failingToken, 10, 21);
		StubCorePage.await(() -> !calls.isEmpty());
		assertEquals(List.of("onJallaTixSplashError"), calls);
		assertEquals("an error after binding puts the activity back", 0,
				activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(orientation, activity.getRequestedOrientation());
	}

	@Test
	public void productPlacementMeasuresFromTheContentSize() throws Exception {
		JallaTixAdProductPlacement placement = new JallaTixAdProductPlacement(activity,
				Robolectric.buildAttributeSet().build());
		placement.setJallaTixAdProductPlacementListener(recorder(JallaTixAdProductPlacementListener.class));
		activity.setContentView(placement);
		String token = slot(10);
		// The frame is 300 by 100 and the content size is 600 by 200.
		bind(token, new JSONObject().put("frame", frame(300, 100)).put("contentSize", frame(600, 200)));
		StubCorePage.await(() -> placement.getChildCount() == 1);
		CoreWebView webView = (CoreWebView) placement.getChildAt(0);
		assertEquals(300, webView.getLayoutParams().width);

		// With both dimensions unspecified, the placement measures to the content size, 600 by
		// 200.
		placement.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(600, placement.getMeasuredWidth());
		assertEquals(200, placement.getMeasuredHeight());
		// An exact width of 300 is kept, and the height stays at the content height of 200.
		placement.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(300, placement.getMeasuredWidth());
		assertEquals(200, placement.getMeasuredHeight());
		// The new width reaches the page as a webViewResize notice naming the slot's web view.
		StubCorePage.await(() -> lastNotice("webViewResize") != null && lastNotice("webViewResize").payload.contains("300"));
		JSONObject size = new JSONObject(lastNotice("webViewResize").payload);
		assertEquals(token, size.getString("webViewId"));
		assertEquals(300, size.getInt("width"));

		events(token, 21);
		// For a product placement, code 10 reports an error and ends the ad, destroying its web
		// view; a 21 after that is ignored.
		endsWith(token, 10);
		events(token, 21);
		assertEquals(List.of("onJallaTixProductPlacementShow", "onJallaTixProductPlacementError"), calls);
		assertNotNull(new JallaTixAdProductPlacement(activity));
		// The one-argument constructor is expected to post a slot with displayType 10 too.
		slot(10);
	}
}
