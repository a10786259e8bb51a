/*
 * POST that reports the same status code, optional body and selected headers as PostRequest, and
 * adds the slotId given at construction to each result.
 */
package com.cydenia.request;

import com.cydenia.plugin.CydeNiaCallbackContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class SlotPostRequest extends PostRequest {

	private String slotId;

	public SlotPostRequest(CydeNiaCallbackContext callback, String slotId,
			String url, JSONObject headers, String body, int priority,
			boolean returnBody, int timeoutSeconds, JSONObject headerKeys,
			String charset) {
		super(callback, url, headers, body, priority, returnBody, timeoutSeconds, headerKeys, charset);
		this.slotId = slotId;
	}

	@Override
	public final
	void handleResponse(HttpResponse response) {
		boolean succeeded = false;
		JSONObject resp = new JSONObject();

		if (response != null) {
			int stateCode = response.getStatusLine().getStatusCode();
			try {
				resp.put("stateCode", stateCode);
				// slotId is stored before the body is read, so it is present even when returnBody
				// is off.
				resp.put("slotId", slotId);

				if (returnBody) {
					if (stateCode == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							resp.put("response", EntityUtils.toString(entity, super.charset));
						}
					}
				}
				putResponseHeaders(resp, response.getAllHeaders());

				// Status 1 covers any HTTP code once the result is built.
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		int responseStatus = succeeded ? 1 : 9;
		onHttpResponseCode(responseStatus, resp);
	}
}
