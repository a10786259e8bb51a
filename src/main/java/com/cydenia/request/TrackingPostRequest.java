/*
 * POST that, when track is set, saves its body to a .dat file under a Track folder before sending
 * and deletes that file after a 200. Reporting is PostRequest's, and the caller's maxRetries
 * replaces the default of one retry.
 */
package com.cydenia.request;

import android.text.format.Time;

import com.cydenia.AppPaths;
import com.cydenia.plugin.CydeNiaCallbackContext;
import com.cydenia.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public final
class TrackingPostRequest
extends PostRequest {

	private static
	Time trackTime = new Time();

	private File trackFile;

	public TrackingPostRequest(CydeNiaCallbackContext callback, String url,
							   JSONObject headers, String body, int priority, boolean returnBody, int timeoutSeconds,
							   boolean track, JSONObject headerKeys, int maxRetries, final String charset)
	throws IOException {
		super(callback, url, headers, body, priority, returnBody, timeoutSeconds, headerKeys, charset);
		this.maxRetries = maxRetries;

		if (track) {
			trackTime.setToNow();
			// Seconds plus a random UUID keep record names distinct within one second.
			String path = AppPaths.filesDir + "Track/" + String.valueOf(trackTime.toMillis(true) / 1000L) + "_"
					+ UUID.randomUUID().toString() + ".dat";
			trackFile = new File(path);
			if (!trackFile.getParentFile().exists()) {
				trackFile.getParentFile().mkdirs();
			}
			FileUtils.writeString(trackFile, this.body, false);
		}
	}

	@Override
	public final
	void handleResponse(HttpResponse response) {
		if (response != null) {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Non-200 answers and failed attempts leave the saved body on disk.
				FileUtils.delete(trackFile);
			}
		}

		super.handleResponse(response);
	}
}
