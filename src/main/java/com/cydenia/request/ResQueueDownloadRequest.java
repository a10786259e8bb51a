/*
 * Downloads one resource for a JallaTixResQueue and reports only to that queue, calling
 * setQueueItem with the URL and whether the file is now present. It reuses FileDownloadRequest's
 * part file and no-callback defaults but replaces its response handling. As a result,
 * handleResponse sends no callback result and no TaskListener notification.
 */
package com.cydenia.request;

import com.jallatix.android.JallaTixResQueue;
import com.cydenia.util.CallbackUtil;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final
class ResQueueDownloadRequest extends FileDownloadRequest {
	private JallaTixResQueue queue;

	public ResQueueDownloadRequest(JallaTixResQueue queue, final String url,
								   final String destFile) {
		super(url, destFile);
		this.queue = queue;
	}

	@Override
	public final void run() {
		// An existing file counts as done without a request, after its modified time is refreshed.
		if (file.exists()) {
			file.setLastModified(System.currentTimeMillis());
			queue.setQueueItem(url, true);
			return;
		}

		super.run();
	}

	@Override
	public final
	void handleResponse(HttpResponse response) {
		boolean succeeded = false;
		if (response != null) {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream is = null;
				FileOutputStream fos = null;

				try {
					if (!partFile.exists()) {
						partFile.createNewFile();
					}
					// Only a 200 reaches this branch, so a resumed request always restarts the
					// part file.
					if (resuming) {
						int code = response.getStatusLine().getStatusCode();
						if (code != HttpStatus.SC_PARTIAL_CONTENT) {
							partFile.delete();
							partFile.createNewFile();
						}
					}

					is = entity.getContent();
					// Without append, the part file is written from its start.
					fos = new FileOutputStream(partFile);

					int ch = 0;
					byte[] b = new byte[1024 * 4];
					while ((ch = is.read(b)) != -1) {
						fos.write(b, 0, ch);
					}
					fos.flush();
					fos.close();
					// Success depends on the rename; an exception leaves succeeded false.
					succeeded = partFile.renameTo(file);
				} catch (Exception e) {
				} finally {
					CallbackUtil.close(is);
					CallbackUtil.close(fos);
				}
			}
		}

		queue.setQueueItem(url, succeeded);
		if (!succeeded && file.exists()) {
			file.delete();
		}
		partFile.delete();
	}
}
