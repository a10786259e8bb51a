package com.cydenia.plugin;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydenia.CoreWebView;
import com.cydenia.PluginBridgeManager;
import com.cydenia.WebViewRegistry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers one page call: noticeJs('<callbackId>', {status, message, keepCallback}) in the web view
 * that made the call.
 */
public final class CydeNiaCallbackContext implements Parcelable {

	public static final class CallbackResult {
		public final int status;
		public final String message;

		public CallbackResult(int status, String message) {
			this.status = status;
			this.message = message;
		}
	}

	private final String webViewTag;
	private final String callbackId;

	public CydeNiaCallbackContext(String webViewTag, String callbackId) {
		this.webViewTag = webViewTag;
		this.callbackId = callbackId;
	}

	public String getWebViewTag() {
		return webViewTag;
	}

	public void sendResult(CallbackResult result) {
		send(result.status, result.message, false);
	}

	public void sendResultWithFlag(CallbackResult result, boolean keep) {
		send(result.status, result.message, keep);
	}

	public void sendStatus(int status, Object message) {
		send(status, message, false);
	}

	public void sendText(int status, String text) {
		send(status, text, false);
	}

	private void send(int status, Object message, boolean keep) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("status", status);
			payload.put("message", message);
			payload.put("keepCallback", keep);
		} catch (JSONException e) {
		}
		final CoreWebView webView = WebViewRegistry.getWebView(webViewTag);
		if (webView == null || PluginBridgeManager.CORE_WEBVIEW_ID.equals(webViewTag)) {
			PluginBridgeManager.getInstance().notifyJs(callbackId, payload);
			return;
		}
		final String script = "javascript:" + PluginBridgeManager.CORE_WEBVIEW_ID + ".noticeJs('" + callbackId + "'," + payload + ")";
		if (MainThread.isMainThread()) {
			webView.loadUrl(script);
		} else {
			MainThread.getInstance();
			MainThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(script);
				}
			});
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(webViewTag);
		out.writeString(callbackId);
	}

	public static final Parcelable.Creator<CydeNiaCallbackContext> CREATOR = new Parcelable.Creator<CydeNiaCallbackContext>() {
		@Override
		public CydeNiaCallbackContext createFromParcel(Parcel in) {
			return new CydeNiaCallbackContext(in.readString(), in.readString());
		}

		@Override
		public CydeNiaCallbackContext[] newArray(int size) {
			return new CydeNiaCallbackContext[size];
		}
	};
}
