/*
 * Runs one of three jobs chosen by the Intent's operation type: taking a photo with a camera app,
 * picking an image through a content chooser, or, for any other type, showing a registered web
 * view handle's view laid out by its bounds. The camera and picker modes start another activity in
 * onCreate. In onActivityResult they send a file path or an error or fail result to the callback
 * from the "callback" extra, then finish. Web view mode sets orientation from the view, lays it
 * out again on configuration changes, routes Back through its history and removes the handle in
 * onDestroy.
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

public abstract class WebViewHostActivity extends AsauBaseActivityContent {
	public static final String EXTRA_CALLBACK = "callback";
	public static final String EXTRA_OPERATION_TYPE = "operation_type";
	public static final String EXTRA_PHOTO_PATH = "photo_path";
	public static final String TYPE_CAPTURE_PICTURE = "capture_picture";
	public static final String TYPE_CAPTURE_IMAGE_REQUEST = "capture_Image_Request";
	public static final String POSITION = "position";
	public static final String FRAME = "frame";
	
	public static final String TYPE_PICKER_PICTURE = "picker_picture";

	public static final String TYPE_WEBVIEW = "webview";

	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult.
	 */
	private final static int CAMERA_WITH_DATA = 100;

	private final static int PHOTO_PICKED_WITH_DATA = 101;
	
	protected int mFrame_top, mFrame_left, mFrame_height , mFrame_width, mPosition;
	protected String mOpType, mPhotoPath, mWebViewId;
	protected CoreWebView mWebView;
	protected CydeNiaCallbackContext mCallbackContext;
	protected AbsoluteLayout mLayoutContent;
	protected CameraPreviewView mCameraPreview;
	
	public WebViewHostActivity(Bundle savedInstanceState) {
		super(savedInstanceState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, which is why the window setup
		// precedes the mode switch that calls setContentView.
		super.onCreate(savedInstanceState);
		
		// No Title Bar
		getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full Screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Hardware Accelerated
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		
		// Assignments
		mOpType = getIntent().getStringExtra(EXTRA_OPERATION_TYPE);
		mPhotoPath = getIntent().getStringExtra(EXTRA_PHOTO_PATH);
		// Every camera and picker outcome is reported through this callback, so those Intents must
		// carry it.
		mCallbackContext = getIntent().getParcelableExtra(EXTRA_CALLBACK);

		// Now, switch between Camera, Photo Picker and WebView
		if(TYPE_CAPTURE_PICTURE.equals(mOpType)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With an output path the camera app writes the image to that file. Without one, the
			// path is recovered from the returned data in onActivityResult.
			if(!TextUtils.isEmpty(mPhotoPath))
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoPath)));
			startActivityForResult(intent, CAMERA_WITH_DATA);
			return;
		}
		else if(TYPE_PICKER_PICTURE.equals(mOpType)) {
			// The chosen image is later copied to mPhotoPath rather than used in place.
			Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
			return;
		}
		else {
			// Generically handle as WebView
			mOpType = TYPE_WEBVIEW;
			mWebViewId = getIntent().getStringExtra("webview_id");
			CoreWebView.WebViewHandle handle = WebViewRegistry.getHandle(mWebViewId);
			if(handle != null) {
				mWebView = handle.createView(getActivity());
				mWebView.attachTo(getActivity());

                if(mWebView.getParent() != null) {
                    ((ViewGroup)mWebView.getParent()).removeView(mWebView);
                }

                // Orientation code from the view: 1 locks portrait, 2 locks landscape, and
                // anything else leaves it to the system.
                switch(mWebView.getOrientation()) {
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

                mLayoutContent = new AbsoluteLayout(getActivity());
                setContentView(mLayoutContent);
                LayoutParams lp;
                Rect r=mWebView.getBounds();
                // In portrait the bounds are used as stored. Otherwise width and height swap and
                // the corner stays, e.g. bounds 320x480 at (10,20) give a 480x320 view at (10,20).
                if(r!=null) {
                    if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        lp=new LayoutParams(r.width(), r.height(), r.left, r.top);
                    else
                        lp=new LayoutParams(r.height(), r.width(), r.left, r.top);
                }
                else
                    lp=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0);
                mLayoutContent.addView(mWebView, lp);
			} else {
				// No handle is registered under the id, so there is nothing to show and the
				// activity closes at once.
				finish();
				return;
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Same sizing rule as onCreate, applied to the new orientation. It has effect only in web
		// view mode, where both fields are set.
		if(mLayoutContent != null && mWebView != null) {
			LayoutParams lp;
			Rect r=mWebView.getBounds();
			if(r!=null) {
				if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
					lp=new LayoutParams(r.width(), r.height(), r.left, r.top);
				else
					lp=new LayoutParams(r.height(), r.width(), r.left, r.top);
			}
			else
				lp=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0);
			mLayoutContent.updateViewLayout(mWebView, lp);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Cursor cursor = null;
		String path = null;
		switch(requestCode) {
		case CAMERA_WITH_DATA:
			if(Activity.RESULT_OK == resultCode) {
				// Without an output path, the file path comes from the DATA column of the returned
				// content URI. A missing row or column leaves it empty and sends ERROR_RESULT.
				if(TextUtils.isEmpty(mPhotoPath)) {
					// No output path was given, so read the path from the returned content
					if(data != null && data.getData() != null) {
						cursor = getActivity().getContentResolver().query(data.getData(), null, null, null, null);
						if(cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
							mPhotoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						}
						CallbackUtil.close(cursor);
						if(TextUtils.isEmpty(mPhotoPath))
							mCallbackContext.sendResult(CorePlugin.ERROR_RESULT);
						else
							mCallbackContext.sendText(1, mPhotoPath);
					}
					else {
						mCallbackContext.sendResult(CorePlugin.ERROR_RESULT);
					}
				}
				else {
					// Let the media scanner pick up the new file
					getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mPhotoPath)));
					// The output file is already known, so a media scan is requested for it before
					// its path is returned.
					mCallbackContext.sendText(1, mPhotoPath);
				}
			}
			else
				mCallbackContext.sendResult(CorePlugin.FAIL_RESULT); // For canceling
			// Each outcome above sends exactly one result, and the activity then finishes whether
			// it succeeded or not.
			finish();
			return;
		case PHOTO_PICKED_WITH_DATA:
			if(Activity.RESULT_OK == resultCode) {
				if(data == null) {
					mCallbackContext.sendResult(CorePlugin.ERROR_RESULT);
					finish();
					return;
				}
				
				Uri uri = data.getData();
				if(uri.toString().contains("content://")) {
					cursor = getActivity().getContentResolver()
							.query(uri, new String[] { MediaStore.Images.ImageColumns.DATA },
									null, null, null);
					int column_index = cursor
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					cursor.moveToFirst();
					// If the column is absent or unreadable, the exception is ignored and path
					// stays null, which ends in ERROR_RESULT at the copy.
					try {
						path = cursor.getString(column_index);
					} catch (Exception e) {
					}
					CallbackUtil.close(cursor);
				} else if(uri.toString().contains("file://")) {
					path = uri.getPath();
				}
				try {
					// The picked file is copied to mPhotoPath, so the caller must supply that
					// path. A null target also throws and is reported as an error.
					FileUtils.copyFile(new File(path), new File(mPhotoPath));
					mCallbackContext.sendText(1, mPhotoPath);
				} catch (Exception e) {
					mCallbackContext.sendResult(CorePlugin.ERROR_RESULT);
				}
			}
			else
				mCallbackContext.sendResult(CorePlugin.FAIL_RESULT); // For canceling
			finish();
			return;
		}
		// Only request codes other than the two above reach the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mCameraPreview != null) mCameraPreview.startPreview();
	}
	
	@Override
	protected void onPause() {
		// Asks the view's chrome client to leave any custom view before the activity pauses.
		if(TYPE_WEBVIEW.equals(mOpType) && mWebView != null) {
			mWebView.getChromeClient().onHideCustomView();
		}
		// The camera is released on pause and previewing restarts in onResume, so it is not held
		// while the activity is in the background.
		if(mCameraPreview != null) mCameraPreview.releaseCamera();
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through the web view's history before leaving the activity.
		if(TYPE_WEBVIEW.equals(mOpType) && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		// The handle is removed only in web view mode, since camera and picker runs never looked
		// one up.
		if(TYPE_WEBVIEW.equals(mOpType)) {
			if(mWebView != null)
				mWebView.destroyWebView();
			WebViewRegistry.removeHandle(mWebViewId);
		}
		if(TYPE_CAPTURE_IMAGE_REQUEST.equals(mOpType)){
			mCameraPreview.release();
			CameraViewRegistry.removeCameraView(mWebViewId);
		}
		super.onDestroy();
	}

}
