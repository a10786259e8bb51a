/*
 * Runs one HTTP exchange as a Runnable. run builds a client and a request through the subclass
 * hooks createClient and createRequest, executes the request with retries, hands the response to
 * handleResponse, then closes the client; the response is null when every attempt failed.
 * Subclasses report their outcome through onHttpResponseCode. It forwards the outcome to the
 * callback context when one is set, then tells the optional TaskListener whether the task finished
 * or failed. putResponseHeaders copies selected response headers into a result object.
 */
package com.cydenia.request;

import com.cydenia.plugin.CorePlugin;
import com.cydenia.plugin.CydeNiaCallbackContext;
import com.cydenia.util.CallbackUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest implements Runnable {

	protected CydeNiaCallbackContext callback;
	protected JSONObject headers;
	protected String url;
	public abstract HttpRequestBase createRequest();

	public abstract HttpClient createClient();

	public abstract void handleResponse(final HttpResponse response);

	protected int priority;
	protected boolean returnBody;
	protected int timeoutMillis;
	/**
	 * Checked only at the top of each attempt in run; when true the request ends with an error
	 * result and handleResponse is never called.
	 */
	protected boolean cancelled = false;

	protected UUID uuid;
	protected long retryDelayMillis;
	protected int maxRetries = 1;

	/** 需要返回的特殊响应头的key(JSONArray) */
	protected JSONObject headerKeys;

	protected String charset;

	protected BaseRequest(final CydeNiaCallbackContext callback, final String url,
						  final JSONObject headers, final int priority, final boolean returnBody, final int timeoutSeconds,
						  final JSONObject headerKeys, final String charset) {
		this.callback = callback;
		this.url = url;
		this.headers = headers;
		this.priority = priority;
		this.returnBody = returnBody;
		// Seconds become milliseconds here, e.g. 5 gives 5000, which the clients use for both
		// connect and socket timeouts.
		this.timeoutMillis = 1000 * timeoutSeconds;
		this.uuid = UUID.randomUUID();
		// -1 means no pause between retries, since run sleeps only when the delay is positive.
		this.retryDelayMillis = -1;
		this.headerKeys = headerKeys;
		this.charset = charset;
	}

	public final int getPriority() {
		return this.priority;
	}

	/**
	 *
	 * @param status Java端使用的错误状态
	 */
	protected final void onHttpResponseCode(final int status, final Object data) {
		if (callback != null) {
			callback.sendStatus(status, data);
		}

		// Status 1 is the only success value; the subclasses pass 1 or 9.
		if (status == 1) {
			notifyFinished();
		} else {
			notifyFailed();
		}
	}

	private
	void onHttpResponseCode(final CydeNiaCallbackContext.CallbackResult result) {

		if (callback != null) {
			callback.sendResult(result);
		}

		// Compared by identity, so only the exact OK_RESULT instance counts as success; run passes
		// only ERROR_RESULT here.
		if (result == CorePlugin.OK_RESULT) {
			notifyFinished();
		} else {
			notifyFailed();
		}
	}


	@Override
	public void run() {
		HttpResponse response = null;
		HttpClient client;
		try {
			client = createClient();
		} catch (Exception e) {
			onHttpResponseCode(CorePlugin.ERROR_RESULT);
			return;
		}
		HttpRequestBase request;
		int times;
		try {
			request = createRequest();
			times = 0;
		} catch (Exception e) {
			onHttpResponseCode(CorePlugin.ERROR_RESULT);
			// The client was already built, so it must be closed on this early exit too.
			CallbackUtil.close(client);
			return;
		}

		// a failed execution is retried up to maxRetries times, pausing retryDelayMillis before each retry
		while (true) {
			if (cancelled) {
				onHttpResponseCode(CorePlugin.ERROR_RESULT);
				CallbackUtil.close(client);
				return;
			}

			try {
				response = client.execute(request);
			} catch (Exception e) {
				times++;
				if (this.retryDelayMillis > 0) {
					try {
						// An interrupt during the pause is swallowed and the loop goes on.
						Thread.sleep(this.retryDelayMillis);
					} catch (InterruptedException ie) {
					}
				}

				// With the default maxRetries of 1, the first failure sets times to 1 and retries.
				// The second failure sets it to 2 and breaks with response still null.
				if (times <= this.maxRetries) {
					continue;
				}
			}
			break;
		}

		// Called even when every attempt failed, so each handler must accept a null response.
		handleResponse(response);
		CallbackUtil.close(client);
	}

	private TaskListener listener;

	public final
	void setListener(TaskListener l) {
		this.listener = l;
	}

	private
	void notifyFinished() {
		if (listener != null) {
			listener.onTaskFinished();
		}
	}

	private
	void notifyFailed() {
		if (listener != null) {
			listener.onTaskFailed();
		}
	}

	public static
	JSONObject arrayToEmptyObject(JSONArray keys)
	throws JSONException {
		// A null or empty array gives null, not an empty object; duplicate names collapse into one
		// key.
		JSONObject o = null;
		if (keys != null && keys.length() > 0)
		{
			o = new JSONObject();
			for (int i = 0, ic = keys.length(); i < ic; i++) {
				o.put(keys.getString(i), "");
			}
		}

		return o;
	}

	protected final void putResponseHeaders(JSONObject resp, final Header[] allHeaders)
	throws JSONException {
		// headerKeys itself is rewritten in place. Each requested name gets the value of the first
		// response header matching it case-insensitively, stored under the requested spelling, and
		// names with no match are removed. Removal waits for delKeys so the key iterator is not
		// disturbed while it runs.
		if (this.headerKeys != null) {
			Iterator<?> keysIt = this.headerKeys.keys();
			String key = null;
			boolean found = false;

			int ic = allHeaders.length;
			final ArrayList<String> delKeys = new ArrayList<String>(ic);
			while (keysIt.hasNext()) {
				found = false;
				key = keysIt.next().toString();

				for (int i = 0; i < ic; i++) {
					if (allHeaders[i].getName().equalsIgnoreCase(key)) {
						this.headerKeys.put(key, allHeaders[i].getValue());
						found = true;
						break;
					}
				}

				if (!found) {
					delKeys.add(key);
				}
			}

			if (delKeys.size() > 0) {
				for (String delKey : delKeys) {
					this.headerKeys.remove(delKey);
				}
			}

			resp.put("responseHeaders", this.headerKeys);
		}
	}

}
