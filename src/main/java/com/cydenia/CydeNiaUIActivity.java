/*
 * Runs one of three flows chosen by the operation_type intent extra: launching the camera (request
 * 100), launching an image picker (request 101), or hosting a CoreWebView looked up by id in
 * WebViewRegistry. The camera and picker flows report through the CydeNiaCallbackContext passed in
 * the callback extra, and finish in onActivityResult. The webview flow detaches the view from any
 * former parent, places it in an AbsoluteLayout sized from its bounds, and resizes it on
 * configuration changes. operationType is rewritten to webview for any other value, and onPause,
 * onBackPressed and onDestroy test it before touching the view.
 */
package com.cydenia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;

import com.cydenia.plugin.CorePlugin;
import com.cydenia.plugin.CydeNiaCallbackContext;
import com.cydenia.util.CallbackUtil;
import com.cydenia.util.FileUtils;

import java.io.File;

public class CydeNiaUIActivity extends Activity {

	/**
	 * Read from the intent, but forced to webview for any value other than the two photo
	 * operations, so later lifecycle methods can test a single string.
	 */
	protected String operationType;
	/**
	 * Target file for the photo. For picking it is the copy destination; after a camera capture
	 * with no path, it is filled from the media provider.
	 */
	protected String photoPath;
	protected String webviewId;
	protected CoreWebView webView;
	protected AbsoluteLayout layout;
	/**
	 * Receives the success, error or fail result of a photo operation before the activity
	 * finishes; the webview flow does not use it.
	 */
	protected CydeNiaCallbackContext callbackContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Title and fullscreen flags must be requested before setContentView, which only the
		// webview branch calls later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		operationType = getIntent().getStringExtra("operation_type");
		photoPath = getIntent().getStringExtra("photo_path");
		callbackContext = getIntent().getParcelableExtra("callback");

		if ("capture_picture".equals(operationType)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (!TextUtils.isEmpty(photoPath)) {
				File file = new File(photoPath);
				Uri uri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			}
			// Request code 100 routes the result to the capture branch of onActivityResult. With
			// no EXTRA_OUTPUT, that branch reads the path from the returned data URI instead.
			startActivityForResult(intent, 100);
		} else if ("picker_picture".equals(operationType)) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Request code 101 routes to the picker branch, which copies the chosen image to
			// photoPath.
			startActivityForResult(intent, 101);
		} else {
			operationType = "webview";
			webviewId = getIntent().getStringExtra("webview_id");
			webView = WebViewRegistry.getWebView(webviewId);
			// With no registered view for the id there is nothing to show, so the activity closes
			// at once.
			if(webView==null){
				finish();
				return;
			}
			// A view can have only one parent, so it is detached from whatever layout held it
			// before being added here.
			if(webView.getParent()!=null)
				((ViewGroup)webView.getParent()).removeView(webView);
			webView.attachTo(this);
			// 1: 竖屏, 2: 横屏
			switch (webView.getOrientation()) {
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			}
			layout = new AbsoluteLayout(this);
			setContentView(layout);
			// Bounds are taken as portrait values and swapped in landscape, keeping left and top.
			// For example, bounds 0,0,480,800 give 480x800 in portrait and 800x480 in landscape.
			// Without bounds, the view fills the layout.
			Rect rect = webView.getBounds();
			LayoutParams layoutParams;
			if (rect != null) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					layoutParams = new LayoutParams(rect.width(), rect.height(),
							rect.left, rect.top);
				} else
					layoutParams = new LayoutParams(rect.height(), rect.width(),
							rect.left, rect.top);
			} else
				layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT, 0, 0);

			layout.addView(webView, layoutParams);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the webview flow creates the layout, so the photo flows skip this; the sizing
		// repeats the rule in onCreate using the new orientation.
		if (layout != null && webView != null) {
			LayoutParams layoutParams;
			Rect rect = webView.getBounds();
			if (rect != null) {
				if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					layoutParams = new LayoutParams(rect.width(),
							rect.height(), rect.left, rect.top);
				} else
					layoutParams = new LayoutParams(rect.height(),
							rect.width(), rect.left, rect.top);
			} else
				layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT, 0, 0);
			layout.updateViewLayout(webView, layoutParams);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 100:
			if (resultCode == RESULT_OK) {
				// No output file was given to the camera, so the path is read from the _data
				// column of the returned content URI; an error is sent if that yields nothing.
				if (TextUtils.isEmpty(photoPath)) {
					if (data != null && data.getData() != null) {
						Uri uri = data.getData();
						Cursor cursor = getContentResolver().query(uri, null,
								null, null, null);
						if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex("_data") >= 0) {
							photoPath = cursor.getString(cursor.getColumnIndex("_data"));
						}
						CallbackUtil.close(cursor);
						if (TextUtils.isEmpty(photoPath)) {
							callbackContext.sendResult(CorePlugin.ERROR_RESULT);
						} else {
							callbackContext.sendText(1, photoPath);
						}
					} else {
						callbackContext.sendResult(CorePlugin.ERROR_RESULT);
					}
				} else {
					// The camera wrote to photoPath itself; the broadcast asks the media scanner
					// to index the new file.
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.parse("file://" + photoPath)));
					callbackContext.sendText(1, photoPath);
				}
			} else {
				// Any non-OK result, such as the user cancelling, is reported as FAIL rather than
				// ERROR.
				callbackContext.sendResult(CorePlugin.FAIL_RESULT);
			}
			break;
		case 101:
			if (resultCode == RESULT_OK) {
				if(data==null) {
					callbackContext.sendResult(CorePlugin.ERROR_RESULT);
					break;
				}
				Uri uri = data.getData();
				String path = null;
				// Content URIs are resolved to a file path through the DATA column, and file URIs
				// carry the path directly. For other schemes, path stays null.
				if (uri.toString().contains("content://")) {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(uri, proj, null,
							null, null);
					int columnIndex = cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					try {
						path = cursor
								.getString(columnIndex);
					} catch (Exception ignored) {
					}
					CallbackUtil.close(cursor);
				} else if (uri.toString().contains("file://")) {
					path = uri.getPath();
				}
				// Any exception from the copy, including one from a null path, is sent as ERROR.
				try {
					FileUtils.copyFile(new File(path), new File(photoPath));
					callbackContext.sendText(1, photoPath);
				} catch (Exception ex) {
					callbackContext.sendResult(CorePlugin.ERROR_RESULT);
				}
			} else {
				callbackContext.sendResult(CorePlugin.FAIL_RESULT);
			}
			break;
		// Unknown request codes are passed on and the activity stays open; both handled codes
		// reach the finish call below.
		default:
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Hides any custom view the chrome client is showing before the activity pauses.
		if ("webview".equals(operationType)&&webView!=null) {
			webView.getChromeClient().onHideCustomView();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if ("webview".equals(operationType)&&webView!=null) {
			// Back walks the web history first. At the start of the history, the view is closed
			// and its id removed from the registry, but the activity itself is not finished here.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				webView.close();
				WebViewRegistry.removeHandle(webviewId);
			}
		} else {
			super.onBackPressed();
		}
	}
	@Override
	protected void onDestroy() {
		// Detaching on destroy leaves the registered view without a parent, ready to be attached
		// elsewhere.
		if ("webview".equals(operationType)&&webView!=null) {
			if(webView.getParent()!=null)
				((ViewGroup)webView.getParent()).removeView(webView);
		}
		super.onDestroy();
	}
}
