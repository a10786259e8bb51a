/*
 * Uploads one file as a multipart POST with a single part named file, then reports the response as
 * PostRequest does. When asked, it deletes the local file once the server answers 200.
 */
package com.cydenia.request;

import com.cydenia.plugin.CydeNiaCallbackContext;
import com.cydenia.util.FileUtils;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public final
class MultipartPostRequest
extends PostRequest
{
	private File file;
	private boolean deleteAfter;

	public
	MultipartPostRequest(CydeNiaCallbackContext callback, String url, JSONObject headers,
						 int priority, boolean returnBody, int timeoutSeconds,
						 JSONObject headerKeys, File file, boolean deleteAfter,
						 final String charset) {
		// A null body makes PostRequest skip its string entity, leaving the multipart entity as
		// the only body.
		super(callback, url, headers, null, priority, returnBody, timeoutSeconds, headerKeys, charset);

		this.file = file;
		this.deleteAfter = deleteAfter;
	}

	@Override
	public final
	HttpRequestBase createRequest() {
		HttpPost post = (HttpPost)super.createRequest();
		if (post != null) {
			MultipartEntity mpEntity = new MultipartEntity();
			mpEntity.addPart("file", new FileBody(this.file));
			post.setEntity(mpEntity);
		}
		return post;
	}

	@Override
	public final
	void handleResponse(HttpResponse response) {
		if (deleteAfter && response != null) {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The file is removed before the result is reported and only on a 200, so a failed
				// upload keeps it on disk.
				FileUtils.delete(file);
			}
		}

		super.handleResponse(response);
	}
}
