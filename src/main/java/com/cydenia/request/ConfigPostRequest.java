/*
 * Posts a body and returns the status code, the optional body and selected headers to the callback
 * like a plain POST. On an HTTP 200 it also passes the body, parsed as a JSON object, to the
 * config module's updateConfig.
 */
package com.cydenia.request;

import com.jallatix.android.JallaTixConfigModule;
import com.cydenia.plugin.CydeNiaCallbackContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigPostRequest extends PostRequest {

	public ConfigPostRequest(CydeNiaCallbackContext callback, String url,
			JSONObject headers, String body, int priority, boolean returnBody,
			int timeoutSeconds, JSONObject headerKeys, String charset) {
		super(callback, url, headers, body, priority, returnBody, timeoutSeconds, headerKeys, charset);
	}

	@Override
	public final
	void handleResponse(HttpResponse response) {
		boolean succeeded = false;
		JSONObject resp = new JSONObject();

		if (response != null) {
			int stateCode = response.getStatusLine().getStatusCode();

			String json = "";
			try {
				HttpEntity entity = response.getEntity();

				// The entity is read once into json, so the same text serves both the callback
				// result and the config parse.
				json  =  EntityUtils.toString(entity, super.charset);
				resp.put("stateCode", stateCode);
				if (returnBody && stateCode == HttpStatus.SC_OK) {
					resp.put("response", json);
				}
				putResponseHeaders(resp, response.getAllHeaders());

				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			JSONObject config = null;
			try {
				// If reading or parsing failed, config stays null and is still passed to
				// updateConfig on a 200.
				config = new JSONObject(json);
			} catch (JSONException e) {}
			if (stateCode == HttpStatus.SC_OK) {
				JallaTixConfigModule.getInstance().updateConfig(config);
			}
		}

		// Status 1 only needs the result to have been built, so a readable 404 also reports 1 with
		// stateCode 404.
		int responseStatus = succeeded ? 1 : 9;
		onHttpResponseCode(responseStatus, resp);
	}
}
