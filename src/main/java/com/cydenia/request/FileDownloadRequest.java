/*
 * Downloads a URL to a file through a sibling file with a .part suffix, and resumes with a Range
 * header when that part file already exists. run skips the network when the target already exists
 * and reports success at once. Otherwise the GET runs, and handleResponse streams the body into
 * the part file, renames it to the target, optionally unzips it and reports status 1 or 9. On
 * failure the target is removed, and the part file is deleted after every response.
 */
package com.cydenia.request;

import android.util.Log;

import com.cydenia.plugin.CydeNiaCallbackContext;
import com.cydenia.util.CallbackUtil;
import com.cydenia.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class FileDownloadRequest extends GetRequest {

	protected File file;
	// The download is written here and renamed to file once complete, so file is always whole.
	protected File partFile;
	protected boolean resuming = false;
	protected long existingLength;

	public FileDownloadRequest(final CydeNiaCallbackContext callback, final String url, final JSONObject headers,
			final String destFile, final int priority, final boolean returnBody, final int timeoutSeconds,
			final int finalizeMode, final JSONObject headerKeys, final String charset) {
		super(callback, url, headers, priority, returnBody, timeoutSeconds, headerKeys, charset);
		this.finalizeMode = finalizeMode;

		this.file = new File(destFile);
		this.partFile = new File(destFile + ".part");
		// The parent directory is made up front so both the part file and the final file can be
		// created later.
		File dir = file.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Convenience form with no callback, headers or header keys, a 5 second timeout and no
	 * unpacking.
	 */
	public FileDownloadRequest(final String url, final String file) {
		this(null/*callback*/, url, null/*headers*/, file, 300/*priority*/, false/*returnBody*/,
				5/*timeoutSeconds*/, 0/*finalizeMode*/, null/*headerKeys*/, "UTF-8");
	}

	/**
	 * 1: the downloaded file is unpacked into its parent directory
	 */
	protected int finalizeMode = 0;

	@Override
	public
	final HttpRequestBase createRequest() {
		HttpRequestBase request = super.createRequest();
		if (partFile.exists()) {
			this.resuming = true;
			this.existingLength = partFile.length();
			// The resume offset is the part file's current length, e.g. 1200 bytes gives
			// bytes=1200-. The resuming flag set here tells handleResponse whether to append or
			// restart.
			request.setHeader("Range", String.format("bytes=%d-", existingLength));
		} else {
			this.resuming = false;
		}

		return request;
	}

	@Override
	public void run() {
		if (file.exists()) {
			// An existing target counts as a finished download: its modified time is refreshed and
			// status 1 with stateCode 200 is reported without any request.
			file.setLastModified(System.currentTimeMillis());

			JSONObject resp = new JSONObject();
			try {
				resp.put("stateCode", HttpStatus.SC_OK);
				if (this.returnBody) {
					resp.put("response", FileUtils.readString(file));
				}
			} catch ( Exception e ) {}

			onHttpResponseCode(1, resp);
			return;
		}

		super.run();
	}

	@Override
	public void handleResponse(final HttpResponse response) {
		boolean succeeded = false;

		JSONObject resp = new JSONObject();
		if (response != null) {
			int stateCode = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				resp.put("stateCode", stateCode);

				if (!partFile.exists())
				{
					partFile.createNewFile();
				}
				// A resumed request answered with anything but 206, such as a full 200 body,
				// restarts the part file from empty.
				if (resuming && stateCode != HttpStatus.SC_PARTIAL_CONTENT)
				{
					partFile.delete();
					partFile.createNewFile();
				}

				is = entity.getContent();
				// Appends only when the server honoured the Range with 206, so the new bytes
				// follow the existing ones.
				fos = new FileOutputStream(partFile, resuming && stateCode == HttpStatus.SC_PARTIAL_CONTENT);

				int ch = 0;
				byte[] b = new byte[4096];
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				while ((ch = is.read(b)) != -1)
				{
					fos.write(b, 0, ch);
					// The bytes are also kept in memory only when the body must be returned.
					if (returnBody)
					{
						buffer.write(b, 0, ch);
					}
				}
				fos.flush();
				fos.close();
				if (!partFile.renameTo(file))
				{
					throw new IOException("cannot rename " + partFile);
				}

				if (finalizeMode == 1)
				{
					FileUtils.unzip(file, file.getParentFile());
				}

				// A resumed 206 download never returns its body, since only a 200 qualifies.
				if (returnBody && stateCode == HttpStatus.SC_OK)
				{
					resp.put("response", buffer.toString(this.charset));
				}
				putResponseHeaders(resp, response.getAllHeaders());

				succeeded = true;
			}
			catch (Exception e)
			{
				Log.e("!!!", getClass().getSimpleName(), e);
			}
			finally {
				CallbackUtil.close(is);
				CallbackUtil.close(fos);
			}
		}

		if (!succeeded && file.exists()) {
			file.delete();
		}
		// After a success the part file has already been renamed away, so this only affects
		// failures. A resume therefore happens only when a part file is left from a run that never
		// reached this point.
		partFile.delete();
		int responseStatus = succeeded ? 1 : 9;
		onHttpResponseCode(responseStatus, resp);
	}
}
