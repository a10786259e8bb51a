/*
 * GET whose URL is saved to a .dat file under a Track folder before sending; the file is deleted
 * once the server answers 200, so unsent requests stay on disk. The file constructor replays such
 * a record: it reads the URL back from the file, writes no new record and sets the retry pause.
 * Status reporting is GetRequest's.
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
class TrackingGetRequest
extends GetRequest {

	/**
	 * Shared by all instances to timestamp record names.
	 */
	private static
	Time trackTime = new Time();

	private File uploadFile;

	private TrackingGetRequest(CydeNiaCallbackContext callback, String url,
							  JSONObject headers, int priority, boolean returnBody, int timeoutSeconds,
							  boolean track, JSONObject headerKeys, int maxRetries, final String charset)
	throws IOException {
		super(callback, url, headers, priority, returnBody, timeoutSeconds, headerKeys, charset);
		this.maxRetries = maxRetries;

		if (track) {
			trackTime.setToNow();
			// The name is the current time in whole seconds plus a random UUID, so two records
			// made in the same second still differ.
			String path = AppPaths.filesDir + "Track/" + String.valueOf(trackTime.toMillis(true) / 1000L) + "_"
					+ UUID.randomUUID().toString() + ".dat";
			uploadFile = new File(path);
			if (!uploadFile.getParentFile().exists()) {
				uploadFile.getParentFile().mkdirs();
			}
			FileUtils.writeString(uploadFile, this.url, false);
		}
	}

	public
	TrackingGetRequest(CydeNiaCallbackContext callback, String url,
			JSONObject headers, int priority, boolean returnBody, int timeoutSeconds,
			JSONObject headerKeys, int maxRetries, final String charset)
	throws IOException {
		this(callback, url, headers, priority, returnBody, timeoutSeconds, true, headerKeys, maxRetries, charset);
	}

	public
	TrackingGetRequest(File file, long retryDelayMillis, int maxRetries)
	throws IOException {
		// Replays run with no callback, priority 200 and a 5 second timeout; the reused file
		// becomes uploadFile, so a 200 deletes it.
		this(null/*callback*/, FileUtils.readString(file), null/*headers*/, 200/*priority*/, false/*returnBody*/, 5/*timeoutSeconds*/, false/*track*/, null/*headerKeys*/, maxRetries, "UTF-8");
		this.uploadFile = file;
		this.retryDelayMillis = retryDelayMillis;
	}

	@Override
	public final
	void handleResponse(HttpResponse response) {
		if (response != null) {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Any other outcome keeps the record for a later replay.
				FileUtils.delete(uploadFile);
			}
		}

		super.handleResponse(response);
	}
}
