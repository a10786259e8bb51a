/*
 * Drives the UI plugin's capture actions through the stub core page and checks each answer's
 * status and message. A call posts a JSON argument to CydeNiaUIManager and the answer is awaited
 * under the returned callback id. Camera and picker flows pass through an intermediary activity
 * whose result runResult feeds back, and content providers stand in for the media store. The
 * statuses asserted are 1 on success, 0 on cancel, 9 when no picture or file results, and 3 for
 * requests the plugin turns down.
 */
package com.cydenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.FrameLayout;

import com.jallatix.android.JallaTixActivity;
import com.jallatix.android.SdkTestCase;
import com.jallatix.stub.StubCorePage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

public class CaptureTest extends SdkTestCase {

	/**
	 * Marks the page ready first, then returns the callback id without waiting, so several calls
	 * can be in flight at once.
	 */
	private String call(String action, Object args) throws Exception {
		page.ready(true);
		return page.call("CydeNiaUIManager", action, args.toString());
	}

	/**
	 * Polls until an answer arrives or the deadline passes; on timeout it returns null, and a
	 * caller reading a field then fails with NullPointerException.
	 */
	private JSONObject answer(String callbackId, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		StubCorePage.await(() -> page.answer(callbackId) != null || System.currentTimeMillis() > end);
		return page.answer(callbackId);
	}

	private JSONObject ui(String action, Object args) throws Exception {
		return answer(call(action, args), 5000);
	}

	/** Runs the activity that the plugin started, and hands it the result of the activity it starts. */
	private <T extends Activity> void runResult(Class<T> type, int resultCode, Intent data) {
		// The plugin's intermediary activity must be the next one started; running it makes it
		// start its own request, whose result is delivered here, and it must be finishing
		// afterwards.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T window = Robolectric.buildActivity(type, intent).setup().get();
		Intent request = shadowOf(window).getNextStartedActivity();
		shadowOf(window).receiveResult(request, resultCode, data);
		assertTrue(window.isFinishing());
	}

	@Test
	public void cameraAnswersThePathOrTheRefusal() throws Exception {
		WebViewRegistry.registerContext(activity, "w");
		String path = activity.getCacheDir() + "/photo.jpg";
		String taken = call("openCamera", new JSONArray().put(path).put("w"));
		runResult(CydeNiaUIActivity.class, Activity.RESULT_OK, null);
		JSONObject answer = answer(taken, 5000);
		// A successful shot answers status 1 with the requested path as its message.
		assertEquals(1, answer.getInt("status"));
		assertEquals(path, answer.getString("message"));

		// Cancelling answers 0.
		String cancelled = call("openCamera", new JSONArray().put(path).put("w"));
		runResult(CydeNiaUIActivity.class, Activity.RESULT_CANCELED, null);
		assertEquals(0, answer(cancelled, 5000).getInt("status"));
		// With an empty path the picture has to come from the result data: none at all, or a row
		// without a _data column, answers 9.
		String noData = call("openCamera", new JSONArray().put("").put("w"));
		runResult(CydeNiaUIActivity.class, Activity.RESULT_OK, null);
		assertEquals(9, answer(noData, 5000).getInt("status"));
		String noPath = call("openCamera", new JSONArray().put("").put("w"));
		runResult(CydeNiaUIActivity.class, Activity.RESULT_OK, withoutPath());
		assertEquals(9, answer(noPath, 5000).getInt("status"));
	}

	/** A picture from a provider whose rows have no _data column. */
	private static Intent withoutPath() {
		// Registers the provider under the authority pictures, so its query returns a title column
		// instead of _data.
		Robolectric.buildContentProvider(MediaProvider.class).create("pictures");
		return new Intent().setData(Uri.parse("content://pictures/1"));
	}

	@Test
	public void pickerCopiesTheChosenPicture() throws Exception {
		WebViewRegistry.registerContext(activity, "w");
		File chosen = new File(activity.getCacheDir(), "chosen.png");
		FileOutputStream out = new FileOutputStream(chosen);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		String target = activity.getFilesDir() + "/picked/p.png";
		String picked = call("openImagePicker", new JSONArray().put(target).put("w"));
		// The chosen file's three bytes are copied to the target path, which is answered as the
		// message.
		runResult(JallaTixActivity.class, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		assertEquals(target, answer(picked, 5000).getString("message"));
		assertEquals(3, new File(target).length());

		String noData = call("openImagePicker", new JSONArray().put(target).put("w"));
		runResult(JallaTixActivity.class, Activity.RESULT_OK, null);
		assertEquals(9, answer(noData, 5000).getInt("status"));
		String noPath = call("openImagePicker", new JSONArray().put(target).put("w"));
		runResult(JallaTixActivity.class, Activity.RESULT_OK, withoutPath());
		assertEquals(9, answer(noPath, 5000).getInt("status"));
	}

	@Test
	public void cameraPreviewGoesUnderTheWebViewUntilReleased() throws Exception {
		// At first only a back-facing camera exists, at index 0.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		WebViewRegistry.registerContext(activity, "c1");
		ui("createWebView", "{\"webViewId\":\"c1\",\"mode\":0}");
		FrameLayout parent = new FrameLayout(activity);
		parent.addView(WebViewRegistry.getWebView("c1"));
		JSONObject request = new JSONObject("{\"webViewId\":\"c1\",\"position\":2,"
				+ "\"frame\":{\"top\":10,\"left\":0,\"width\":100,\"height\":80}}");

		// Position 1 is turned down with 3 while no front-facing camera exists; position 2 is
		// accepted.
		assertEquals(3, ui("captureImageRequest", new JSONObject(request.toString()).put("position", 1)).getInt("status"));
		assertEquals(1, ui("captureImageRequest", request).getInt("status"));
		CameraPreviewView preview = CameraViewRegistry.getCameraView("c1");
		// The preview is inserted at index 0 of the WebView's parent, beneath the WebView, taking
		// the frame's top of 10 as its top margin.
		assertSame(preview, parent.getChildAt(0));
		assertEquals(10, ((FrameLayout.LayoutParams) preview.getLayoutParams()).topMargin);
		// A second request while the preview is open answers 3.
		assertEquals(3, ui("captureImageRequest", request).getInt("status"));

		// Robolectric's camera hands the picture callback an empty picture, which decodes to no bitmap
		assertEquals(9, ui("captureImage", new JSONArray().put("c1").put(1).put(activity.getCacheDir() + "/c.png")).getInt("status"));
		// Mode 2 releases the preview: it leaves the registry and the parent holds only the
		// WebView again.
		assertEquals(1, ui("captureImage", new JSONArray().put("c1").put(2)).getInt("status"));
		assertNull(CameraViewRegistry.getCameraView("c1"));
		assertEquals(1, parent.getChildCount());
		// Once the preview is released, capturing answers 3.
		assertEquals(3, ui("captureImage", new JSONArray().put("c1").put(1).put("x")).getInt("status"));

		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		ShadowCamera.addCameraInfo(2, back);
		// After a front-facing camera is added at index 1, position 1 is accepted.
		assertEquals(1, ui("captureImageRequest", new JSONObject(request.toString()).put("position", 1)).getInt("status"));
	}

	/** The host's media store, which Robolectric lacks: each image is one file. Elsewhere rows have no _data. */
	public static final class MediaProvider extends ContentProvider {
		/**
		 * Every image, under any URI, is the same cache file media.png.
		 */
		private File file() {
			return new File(getContext().getCacheDir(), "media.png");
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opening any URI opens media.png in the requested mode, so whatever the plugin writes
			// through the resolver lands there.
			return ParcelFileDescriptor.open(file(), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Only the media store authority gets a _data column; any other authority gets title,
			// so a lookup of _data finds no such column even though the row holds the path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.AUTHORITY.equals(uri.getAuthority()) ? "_data" : "title" });
			cursor.addRow(new Object[] { file().getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 1;
		}
	}

	@Test
	public void screenCaptureWritesTheCropToThePathOrTheMediaStore() throws Exception {
		WebViewRegistry.registerContext(activity, "w");
		File png = new File(activity.getCacheDir(), "shot.png");
		JSONObject frame = new JSONObject().put("top", 0).put("left", 0).put("width", 40).put("height", 30);
		// A 40 by 30 crop from the top-left corner is written to the given path; the decoded
		// height of 30 shows the crop, and a media scanner broadcast follows.
		assertEquals(1, ui("screenCapture", new JSONObject().put("webViewId", "w").put("frame", frame)
				.put("localPath", png.getPath())).getInt("status"));
		assertEquals(30, BitmapFactory.decodeFile(png.getPath()).getHeight());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());

		Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
		// With an empty local path the crop goes through the media store instead, landing in
		// media.png, and the second scan broadcast names that file as a file URI.
		assertEquals(1, ui("screenCapture", new JSONObject().put("webViewId", "w").put("frame", frame)
				.put("localPath", "")).getInt("status"));
		assertEquals(40, BitmapFactory.decodeFile(activity.getCacheDir() + "/media.png").getWidth());
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(1);
		assertEquals("file://" + activity.getCacheDir() + "/media.png", scan.getDataString());
	}

	/** A tone of amplitude 1000 with a 32-sample period, or silence. */
	private static void microphone(final boolean tone) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					// Sample i is round(1000 sin(2πi/32)): i = 8 gives 1000, i = 16 gives 0 and i
					// = 24 gives -1000, while silence fills zeros.
					data[offset + i] = tone ? (short) Math.round(1000 * Math.sin(2 * Math.PI * i / 32)) : 0;
				}
				return size;
			}
		});
	}

	@Test
	public void audioAnswersTrueOnceALoudToneIsHeard() throws Exception {
		microphone(true);
		String heard = call("captureAudio", new JSONArray().put("w").put(3).put(0.1));
		// The same request while the first is still listening answers 3.
		assertEquals(3, ui("captureAudio", new JSONArray().put("w").put(3).put(0.1)).getInt("status"));
		JSONObject answer = answer(heard, 2000);
		assertTrue(answer.getBoolean("message"));
		// Waits and drains the main looper so that any second answer for the same id would already
		// be posted before the notices are counted.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("answered once", 1, page.notices().stream().filter(n -> n.id.equals(heard)).count());
	}

	@Test
	public void audioAnswersFalseWhenTheTimeIsUp() throws Exception {
		microphone(false);
		// With silence the answer comes back false within four seconds.
		JSONObject answer = answer(call("captureAudio", new JSONArray().put("w").put(1).put(0.1)), 4000);
		assertFalse(answer.getBoolean("message"));
	}

	@Test
	public void toneSpectrumSumsToTheToneEnergy() {
		// 1024 samples hold 32 full periods, so the spectrum peaks only at bins 32 and 992, each
		// of magnitude 1024 × 1000 / 2 = 512000; their sum, 1024000, is checked within 100 to
		// absorb per-bin rounding.
		FftAudioRecorder.Complex[] samples = new FftAudioRecorder.Complex[1024];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = new FftAudioRecorder.Complex(1000 * Math.sin(2 * Math.PI * i / 32));
		}
		FftAudioRecorder.fft(samples, samples.length);
		double sum = 0;
		for (FftAudioRecorder.Complex c : samples) {
			sum += Math.round(Math.sqrt(c.real * c.real + c.imag * c.imag));
		}
		assertEquals(1024000, sum, 100);
	}
}
