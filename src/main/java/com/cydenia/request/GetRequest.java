/*
 * Plain HTTP GET. It builds the request with the caller's headers and creates a fresh client with
 * the configured timeouts. It turns the response into a result object holding the status code, the
 * body when requested and selected headers, then reports through onHttpResponseCode.
 */
package com.cydenia.request;

import android.util.Log;

import com.cydenia.plugin.CydeNiaCallbackContext;

import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public
class GetRequest extends BaseRequest {
	public GetRequest(CydeNiaCallbackContext callback, String url, JSONObject headers, int priority, boolean returnBody, int timeoutSeconds, JSONObject headerKeys, String charset) {
		super(callback, url, headers, priority, returnBody, timeoutSeconds, headerKeys, charset);
	}

	@Override
	public HttpRequestBase createRequest() {
		HttpGet request = new HttpGet(url);
		if (headers != null) {
			Iterator<?> keysIt = headers.keys();
			String key = null;
			while (keysIt.hasNext()) {
				key = keysIt.next().toString();
				// Each JSON value is sent as its string form; setHeader replaces any header of the
				// same name already on the request.
				request.setHeader(key, headers.optString(key));
			}
		}
		return request;
	}

	@Override
	public final
	HttpClient createClient() {
		HttpParams params = new BasicHttpParams();
		// The same millisecond timeout bounds both connecting and waiting for data; a new client
		// is made for each run and closed by BaseRequest.
		HttpConnectionParams.setConnectionTimeout(params, super.timeoutMillis);
		HttpConnectionParams.setSoTimeout(params, super.timeoutMillis);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		return new DefaultHttpClient(params);
	}

	@Override
	public void handleResponse(HttpResponse response)
	{
		boolean succeeded = false;
		JSONObject resp = new JSONObject();

		if (response != null)
		{
			int stateCode = response.getStatusLine().getStatusCode();

			try {
				resp.put("stateCode", stateCode);
				if (returnBody)
				{
					// The body is read only for a 200 and only when returnBody is set, and it is
					// decoded with the request's charset.
					if (stateCode == HttpStatus.SC_OK)
					{
						HttpEntity entity = response.getEntity();
						if (entity != null)
						{
							resp.put("response", EntityUtils.toString(entity, this.charset));
						}
					}
				}
				putResponseHeaders(resp, response.getAllHeaders());

				// Success means the response was processed without an exception, not that the
				// server returned 200: a 404 still yields status 1 with stateCode 404.
				succeeded = true;
			}
			catch (Exception e)
			{
				Log.e("!!!", this.getClass().getSimpleName(), e);
			}
		}

		// Status 9 comes from a null response or from an exception while building the result.
		int responseStatus = succeeded ? 1 : 9;
		onHttpResponseCode(responseStatus, resp);
	}

}
