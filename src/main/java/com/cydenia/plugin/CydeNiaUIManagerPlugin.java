/*
 * Routes named actions, each with a JSON argument string from web content, to native Android
 * features. These cover registered web views, mail, SMS, dialer, browser and app launching, screen
 * capture, contacts, camera preview, audio capture, vibration, sound and messages. Each branch
 * parses its arguments, usually gets a Context through resolveContext, does its work and replies
 * through the callback context. Camera, picker and recorder actions instead pass the callback on
 * so another component can reply later. Web views and camera previews live in static registries
 * keyed by web view id, so calls for one id must follow a create-before-use order. The only
 * per-instance state is the media player made in setContext and the timing of the last audio
 * capture.
 */
package com.cydenia.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cydenia.AppPaths;
import com.cydenia.CameraPreviewView;
import com.cydenia.CameraViewRegistry;
import com.cydenia.CoreWebView;
import com.cydenia.CoreWebView.WebViewHandle;
import com.cydenia.CydeNiaUIActivity;
import com.cydenia.DeviceInfo;
import com.cydenia.FftAudioRecorder;
import com.cydenia.WebViewRegistry;
import com.cydenia.util.AdvItemManager;
import com.cydenia.util.CallbackUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin whose execute method dispatches on the action string. Any exception raised while handling
 * an action, including malformed JSON or a missing key, becomes ERROR_RESULT instead of reaching
 * the caller.
 */
public class CydeNiaUIManagerPlugin extends CorePlugin {

    /**
     * Player reused by playSound. It is created in setContext and stopped and released in
     * clearContext, so before setContext playSound plays nothing but still reports OK_RESULT.
     */
    private MediaPlayer mPlayer;
    /**
     * Start time, in epoch milliseconds, of the last accepted captureAudio. It is -1 before any
     * capture, so the first request always passes the busy check.
     */
    private long lastAudioTime = -1;
    /**
     * Length in seconds of the last accepted recording; together with lastAudioTime it decides
     * whether a new capture is refused.
     */
    private int audioDuration = 0;

    // Uses the context registered for the web view, else the context of the calling plugin's web view.
    private static Context resolveContext(String aPluginId, String aWebViewId) {

        // The fallback looks up the handle registered under the plugin id, which callers pass as
        // the callback's web view tag, and uses the context of its view.
        if (!WebViewRegistry.hasContext(aWebViewId)) {
            CoreWebView webView = WebViewRegistry.getHandle(aPluginId).getView();
            return webView.getContext();
        }

        return WebViewRegistry.getContext(aWebViewId);
    }

    /**
     * Most branches reply before returning. openCamera, openImagePicker, an accepted captureAudio
     * and captureImage type 1 instead leave the reply to another component holding the same
     * callback context.
     */
    @Override
    public final void execute(String aAction, String aArgs, CydeNiaCallbackContext aCbContext) {

        try {
            // A duplicate web view id is refused with INSTANTIATION_ERROR_RESULT. Otherwise the
            // handle is registered and styled first, and only mode 0 builds the view right away
            // with the resolved context.
            if ("createWebView".equals(aAction)) {
                JSONObject args = new JSONObject(aArgs);
                if (WebViewRegistry.hasHandle(args.getString("webViewId"))) {
                    aCbContext.sendResult(INSTANTIATION_ERROR_RESULT);
                } else {
                    Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString("webViewId"));
                    WebViewHandle handle = WebViewRegistry.createHandle(args.getString("webViewId"), args.getInt("mode"));
                    applyWebViewStyle(handle, args);
                    if (args.getInt("mode") == 0) {
                        handle.createView(ctx);
                    }
                    aCbContext.sendResult(OK_RESULT);
                }
            } else if ("openWebView".equals(aAction)) {
                JSONObject args = new JSONObject(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString("webViewId"));
                // Resolves the context the same way creation does, then lets the registry show the
                // web view registered under the id.
                WebViewRegistry.openWebView(ctx, args.getString("webViewId"));
                aCbContext.sendResult(OK_RESULT);
            } else if ("closeWebView".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                WebViewRegistry.closeWebView(args.getString(0));
                aCbContext.sendResult(OK_RESULT);
            } else if ("removeWebView".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                WebViewRegistry.removeHandle(args.getString(0));
                aCbContext.sendResult(OK_RESULT);
            } else if ("existWebView".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                boolean exist = WebViewRegistry.hasHandle(args.getString(0));
                // Replies with status 1 and the boolean itself rather than OK_RESULT, so the
                // caller receives the value.
                aCbContext.sendStatus(1, exist);
            } else if ("loadWebView".equals(aAction)) {
                JSONObject args = new JSONObject(aArgs);
                WebViewHandle handle = WebViewRegistry.getHandle(args.getString("webViewId"));
                if (handle != null) {
                    // optBoolean yields false when the key is absent, so by default the reply goes
                    // out at once with sendResult. When it is true, the callback context is given
                    // to the handle before the URL starts loading, and the reply uses
                    // sendResultWithFlag instead.
                    boolean loadedCallback = args.optBoolean("loadedCallback");
                    handle.setLoadedCallback(loadedCallback, aCbContext);
                    handle.loadUrl(args.getString("url"));
                    if (!loadedCallback) {
                        aCbContext.sendResult(OK_RESULT);
                    } else {
                        aCbContext.sendResultWithFlag(OK_RESULT, true);
                    }
                } else {
                    // An unknown web view id gets FAIL_RESULT and nothing is loaded.
                    aCbContext.sendResult(FAIL_RESULT);
                }
            } else if ("notice".equals(aAction)) {
                JSONObject args = new JSONObject(aArgs);
                CoreWebView webView = WebViewRegistry.getWebView(args.getString("webViewId"));
                if (webView != null) {
                    // The message runs as script in the target web view by being loaded as a
                    // javascript: URL; for example, message "onEvent(1)" loads
                    // "javascript:onEvent(1)".
                    webView.loadUrl("javascript:" + args.getString("message"));
                    aCbContext.sendResult(OK_RESULT);
                } else {
                    aCbContext.sendResult(FAIL_RESULT);
                }
            } else if ("sendNotice".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                // Stores the JSON object at index 1 in the AdvItemManager singleton under the key
                // at index 0; no web view is touched here.
                AdvItemManager.getInstance().put(args.getString(0), args.getJSONObject(1));
                aCbContext.sendResult(OK_RESULT);
            } else if ("setWebViewStyle".equals(aAction)) {
                JSONObject args = new JSONObject(aArgs);
                WebViewHandle handle = WebViewRegistry.getHandle(args.getString("webViewId"));
                if (handle != null) {
                    // applyWebViewStyle sets rotateMode on every call and defaults it to 0, so a
                    // style update that omits rotateMode resets it.
                    args.remove("mode");
                    applyWebViewStyle(handle, args);
                    aCbContext.sendResult(OK_RESULT);
                } else {
                    aCbContext.sendResult(FAIL_RESULT);
                }
            } else if ("openMail".equals(aAction)) {
                JSONObject args = new JSONObject(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString("webViewId"));
                // Receivers, cc and bcc must all be present as arrays or getJSONArray throws. An
                // empty array becomes a null extra through toStringArray.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // NEW_TASK lets the start succeed even when the resolved context is not an
                // Activity; every intent this class starts sets the same flag.
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        toStringArray(args.getJSONArray("receivers")));
                emailIntent.putExtra(Intent.EXTRA_CC, toStringArray(args.getJSONArray("cc")));
                emailIntent.putExtra(Intent.EXTRA_BCC, toStringArray(args.getJSONArray("bcc")));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, args.getString("subject"));
                emailIntent.putExtra(Intent.EXTRA_TEXT, args.getString("content"));
                ctx.startActivity(emailIntent);
                aCbContext.sendResult(OK_RESULT);
            } else if ("openSMS".equals(aAction)) {
                JSONObject args = new JSONObject(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString("webViewId"));
                openSmsIntent(ctx, args);
                aCbContext.sendResult(OK_RESULT);
            } else if ("call".equals(aAction)) {
                JSONObject args = new JSONObject(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString("webViewId"));
                Intent callIntent = null;
                PackageManager packageManager = ctx.getPackageManager();
                // The permission is checked for AppPaths.packageName. When granted, ACTION_CALL
                // places the call directly; otherwise ACTION_DIAL only opens the dialer with the
                // number filled in.
                int result = packageManager.checkPermission("android.permission.CALL_PHONE",
                        AppPaths.packageName);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    callIntent = new Intent(Intent.ACTION_CALL);

                } else {
                    callIntent = new Intent(Intent.ACTION_DIAL);

                }
                // The number is appended unchanged, so "123" becomes the URI "tel:123".
                Uri uri = Uri.parse("tel:" + args.getString("telNumber"));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.setData(uri);
                ctx.startActivity(callIntent);
                aCbContext.sendResult(OK_RESULT);
            } else if ("openApp".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString(1));
                String packageName = args.getString(0);
                // getLaunchIntentForPackage returns null for a package that is not installed or
                // has no launcher activity. The next line then throws, and the catch reports
                // ERROR_RESULT.
                Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(
                        packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                aCbContext.sendResult(OK_RESULT);
            } else if ("openInBrowser".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString(1));
                String url = args.getString(0);
                Uri uri = Uri.parse(url.contains("http://") || url.contains("https://") ? url : "http://" + url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
                // Tries the stock browser activity first. If it does not exist, the component is
                // cleared and the same intent goes to whichever app handles the URL.
                intent.setComponent(new ComponentName("com.android.browser",
                        "com.android.browser.BrowserActivity"));
                try {
                    ctx.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent.setComponent(null);
                    ctx.startActivity(intent);
                }
                aCbContext.sendResult(OK_RESULT);
            } else if ("screenCapture".equals(aAction)) {
                JSONObject args = new JSONObject(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString("webViewId"));
                boolean success = false;
                String pngPath = null;
                // The context must be an Activity, because its window's decor view is what gets
                // drawn. A non-Activity context throws ClassCastException and yields ERROR_RESULT.
                View view = ((Activity) ctx).getWindow().getDecorView();
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                Bitmap bmp = view.getDrawingCache();
                JSONObject frame = args.getJSONObject("frame");
                // Crops the cached screen bitmap to the frame; for example, left 0, top 100, width
                // 720 and height 400 copies rows 100 to 499. A frame reaching past the bitmap's
                // edges makes createBitmap throw, which gives ERROR_RESULT.
                Bitmap bm = Bitmap.createBitmap(bmp, frame.getInt("left"), frame.getInt("top"), frame.getInt("width"), frame.getInt("height"));
                // localPath is required, and an empty string selects the media store branch
                // instead of a file. The quality value 80 has no effect because PNG compression is
                // lossless.
                if (!TextUtils.isEmpty((pngPath = args.getString("localPath")))) {
                    FileOutputStream fos = new FileOutputStream(pngPath);
                    bm.compress(Bitmap.CompressFormat.PNG, 80, fos);
                    CallbackUtil.close(fos);
                    // The media scanner broadcast makes the newly written file visible to gallery
                    // apps.
                    ctx.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(pngPath))));
                    success = true;
                    view.destroyDrawingCache();
                } else {
                    // insertImage stores the bitmap and returns its content URI string. The
                    // "_data" column of that row then gives the file path used for the scanner
                    // broadcast.
                    String url = MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bm, null, null);
                    Uri uri = Uri.parse(url);
                    if (!TextUtils.isEmpty(uri.toString())) {
                        Cursor cursor = ctx.getContentResolver().query(uri, null,
                                null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            pngPath = cursor.getString(cursor.getColumnIndex("_data"));
                        }
                        CallbackUtil.close(cursor);
                        ctx.sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://" + pngPath)));
                        success = true;
                    }
                    view.destroyDrawingCache();
                }
                aCbContext.sendResult(success ? OK_RESULT : FAIL_RESULT);
            } else if ("getAddressBook".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString(1));
                PackageManager packageManager = ctx.getPackageManager();
                // READ_CONTACTS must be granted for AppPaths.packageName. The contacts come back
                // as a status-1 array of objects with name and phoneNumber keys.
                int result = packageManager.checkPermission("android.permission.READ_CONTACTS",
                        AppPaths.packageName);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    aCbContext.sendStatus(1, readAddressBook(ctx));
                } else {
                    aCbContext.sendResult(FAIL_RESULT);
                }
            } else if ("writeToAddressBook".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString(1));
                PackageManager packageManager = ctx.getPackageManager();
                // Writes each entry of the array at index 0 as a new contact. If an entry fails,
                // earlier entries stay written and the catch reports ERROR_RESULT.
                int result = packageManager.checkPermission(
                        "android.permission.WRITE_CONTACTS", AppPaths.packageName);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    writeAddressBook(ctx, args.getJSONArray(0));
                    aCbContext.sendResult(OK_RESULT);
                } else {
                    aCbContext.sendResult(FAIL_RESULT);
                }
            } else if ("openCamera".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString(1));
                // No reply is sent here; the callback context goes into the intent extras together
                // with the operation type and output path for the started activity.
                Intent i = new Intent(ctx, CydeNiaUIActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("operation_type", "capture_picture");
                i.putExtra("callback", aCbContext);
                i.putExtra("photo_path", args.getString(0));
                ctx.startActivity(i);
            } else if ("captureImageRequest".equals(aAction)) {
                JSONObject args = new JSONObject(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString("webViewId"));
                PackageManager packageManager = ctx.getPackageManager();
                int result = packageManager.checkPermission("android.permission.CAMERA",
                        AppPaths.packageName);
                // Only one preview may exist per web view id. A second request while one is
                // registered gets ILLEGAL_ACCESS_RESULT until captureImage releases it.
                if (result == PackageManager.PERMISSION_GRANTED) {
                    String webViewId = args.getString("webViewId");
                    JSONObject frame = args.getJSONObject("frame");
                    int top = frame.getInt("top");
                    int left = frame.getInt("left");
                    int width = frame.getInt("width");
                    int height = frame.getInt("height");
                    int position = args.getInt("position");

                    CoreWebView webView = WebViewRegistry.getWebView(webViewId);
                    CameraPreviewView preview = CameraViewRegistry.getCameraView(webViewId);

                    if (preview != null) {
                        aCbContext.sendResult(ILLEGAL_ACCESS_RESULT);
                    } else {
                        preview = CameraViewRegistry.createCameraView(ctx, webViewId, top, left, width, height);
                        // Position 1 asks for the front camera. If the device has none, the
                        // preview just registered is removed again and ILLEGAL_ACCESS_RESULT is
                        // returned; any other position goes to setCameraFacing as is.
                        if (position != 1 || CameraPreviewView.hasFrontCamera()) {
                            preview.setCameraFacing(position);
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
                                    height);
                            // The page's frame top and left become layout margins, so the preview
                            // occupies the rectangle the page asked for inside the web view's
                            // parent.
                            lp.topMargin = top;
                            lp.leftMargin = left;
                            // The preview goes below the web view in the same parent.
                            ((ViewGroup) webView.getParent()).addView(preview, 0, lp);
                            preview.startPreview();
                            aCbContext.sendResult(OK_RESULT);
                        } else {
                            CameraViewRegistry.removeCameraView(webViewId);
                            aCbContext.sendResult(ILLEGAL_ACCESS_RESULT);
                        }
                    }
                } else {
                    aCbContext.sendResult(FAIL_RESULT);
                }
            } else if ("captureImage".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                resolveContext(aCbContext.getWebViewTag(), args.getString(0));
                int type = args.getInt(1);
                final String cameraId = args.getString(0);
                // Type 1 takes a photo from the preview, type 2 closes the preview.
                if (type == 1) {
                    CameraPreviewView preview = CameraViewRegistry.getCameraView(cameraId);
                    if (preview != null) {
                        preview.setOutputPath(args.getString(2));
                        preview.takePhoto();
                        // When the capture finishes, the preview is released and unregistered
                        // before the result is sent, so a new captureImageRequest for the same id
                        // can follow.
                        preview.setListener(new CameraPreviewView.CaptureListener() {

                            @Override
                            public void onCaptureResult(boolean aSuccess) {
                                releaseCameraView(cameraId);
                                aCbContext.sendResult(aSuccess ? OK_RESULT : ERROR_RESULT);
                            }
                        });
                    } else {
                        aCbContext.sendResult(ILLEGAL_ACCESS_RESULT);
                    }
                } else {
                    // Type 2 releases the preview without taking a photo. releaseCameraView
                    // ignores an unknown id, so this still reports OK_RESULT; any other type gets
                    // ILLEGAL_ACCESS_RESULT.
                    if (type == 2) {
                        releaseCameraView(cameraId);
                        aCbContext.sendResult(OK_RESULT);
                    } else {
                        aCbContext.sendResult(ILLEGAL_ACCESS_RESULT);
                    }
                }
            } else if ("openImagePicker".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString(1));
                // Same hand-off as openCamera, but with the picker operation and the activity
                // class held by WebViewRegistry.
                Intent i = new Intent(ctx, WebViewRegistry.activityClass);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("operation_type", "picker_picture");
                i.putExtra("callback", aCbContext);
                i.putExtra("photo_path", args.getString(0));
                ctx.startActivity(i);
            } else if ("captureAudio".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString(0));
                PackageManager packageManager = ctx.getPackageManager();
                int result = packageManager.checkPermission("android.permission.RECORD_AUDIO",
                        AppPaths.packageName);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    // A new recording is refused while the previous one may still run.
                    if ((System.currentTimeMillis() - lastAudioTime) <= audioDuration * 1000L) {
                        aCbContext.sendResult(ILLEGAL_ACCESS_RESULT);
                    } else {
                        // Index 1 is the duration in seconds, and the double at index 2 is passed
                        // to the recorder unchanged. The fields are updated before recording
                        // starts, and the recorder receives the callback context so it can reply
                        // itself.
                        audioDuration = args.getInt(1);
                        lastAudioTime = System.currentTimeMillis();
                        FftAudioRecorder recorder = new FftAudioRecorder(
                                audioDuration, args.getDouble(2), aCbContext);
                        recorder.startRecording();
                    }
                } else {
                    aCbContext.sendResult(FAIL_RESULT);
                }
            } else if ("hasStatusBar".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString(0));
                DeviceInfo.peekInstance();
                boolean fullScreen = DeviceInfo.isFullScreen(ctx);
                // Replies true when the context's window is not full screen.
                aCbContext.sendStatus(1, !fullScreen);
            } else if ("getWebViewFrame".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                CoreWebView webView = WebViewRegistry.getWebView(args.getString(0));
                if (webView != null) {
                    JSONObject frame = new JSONObject();
                    // Reports the bounds in the same left, top, width and height shape that style
                    // frames use; for example, Rect(0, 50, 720, 1280) gives width 720 and height
                    // 1230.
                    Rect rect = webView.getBounds();
                    frame.put("left", rect.left);
                    frame.put("top", rect.top);
                    frame.put("width", rect.width());
                    frame.put("height", rect.height());
                    aCbContext.sendStatus(1, frame);
                } else {
                    aCbContext.sendResult(FAIL_RESULT);
                }
            } else if ("setCloseFunction".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                WebViewHandle handle = WebViewRegistry.getHandle(args.getString(0));
                if (handle != null) {
                    // Stores the string at index 1 on the handle; an unknown id gets FAIL_RESULT.
                    handle.setCloseFunction(args.getString(1));
                    aCbContext.sendResult(OK_RESULT);
                } else {
                    aCbContext.sendResult(FAIL_RESULT);
                }
            } else if ("isWebViewVisible".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                CoreWebView webView = WebViewRegistry.getWebView(args.getString(0));
                // There is no null check here, so an unknown id throws and the catch reports
                // ERROR_RESULT.
                aCbContext.sendStatus(1, webView.isVisible());
            } else if ("deviceVibration".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), null);
                Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                // Seconds become milliseconds with truncation: 0.5 vibrates for 500 ms, while
                // 0.0004 becomes 0.
                v.vibrate((long) (args.getDouble(0) * 1000));
                aCbContext.sendResult(OK_RESULT);
            } else if ("playSound".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                resolveContext(aCbContext.getWebViewTag(), null);
                // A player still playing is stopped, then reset to the idle state, which
                // setDataSource requires. prepare blocks until the source at index 0 is ready to
                // start.
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }
                    mPlayer.reset();
                    mPlayer.setDataSource(args.getString(0));
                    mPlayer.prepare();
                    mPlayer.start();
                }
                aCbContext.sendResult(OK_RESULT);
            } else if ("showMsg".equals(aAction)) {
                JSONArray args = new JSONArray(aArgs);
                Context ctx = resolveContext(aCbContext.getWebViewTag(), args.getString(2));
                String message = args.getString(0);
                int msgType = args.getInt(1);
                // Type 2 shows a dialog, which needs an Activity context, and type 3 shows a long
                // toast. Any other value is only written to the log with an empty tag.
                switch (msgType) {
                    case 2:
                        new AlertDialog.Builder(ctx).setMessage(message).show();
                        break;
                    case 3:
                        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Log.i("", message);
                        break;
                }
                aCbContext.sendResult(OK_RESULT);
            } else {
                // An action name that matches no branch gets INVALID_ACTION_RESULT.
                aCbContext.sendResult(INVALID_ACTION_RESULT);
            }
        } catch (Exception e) {
            aCbContext.sendResult(ERROR_RESULT);
        }
    }

    @Override
    public final void setContext(Context aCtx) {

        super.setContext(aCtx);
        // A new player is created on each setContext call.
        mPlayer = new MediaPlayer();
    }

    @Override
    public final void clearContext() {

        // Stopping and releasing frees the player's native resources before the plugin gives up
        // its context.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }
        super.clearContext();
    }

    /**
     * Releases the camera first, then detaches the preview from its parent if it has one, and
     * finally unregisters it. An id with no preview is ignored.
     */
    private static void releaseCameraView(String aWebViewId) {

        CameraPreviewView preview = CameraViewRegistry.getCameraView(aWebViewId);
        if (preview != null) {
            preview.releaseCamera();
            if (preview.getParent() != null) {
                ViewGroup parent = (ViewGroup) preview.getParent();
                parent.removeView(preview);
            }

            CameraViewRegistry.removeCameraView(aWebViewId);
        }
    }

    /**
     * Runs one query for contact ids, then one query per contact on its data subdirectory, reading
     * data1 and mimetype. For name rows data1 is the display name, and for phone rows it is the
     * number. Because put overwrites, a contact with two numbers keeps the last one returned.
     * Contacts without data rows are skipped, and one with neither name nor phone adds an empty
     * object.
     */
    private static JSONArray readAddressBook(Context aCtx) throws JSONException {

        JSONArray infoArray = new JSONArray();
        ContentResolver resolver = aCtx.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID}, null,
                null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                JSONObject infoObject = new JSONObject();
                // Column 0 is _ID, since it is the only column in the projection.
                int conId = cursor.getInt(0);
                Cursor detailsCursor = resolver.query(
                        Uri.withAppendedPath(
                                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, conId),
                                "data"), new String[]{"data1", "mimetype"}, null, null, null);
                if (detailsCursor != null && detailsCursor.moveToFirst()) {
                    int mimetypeIndex = detailsCursor.getColumnIndex("mimetype");
                    int data1Index = detailsCursor.getColumnIndex("data1");
                    do {
                        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                                .equals(detailsCursor.getString(mimetypeIndex))) {
                            infoObject.put("name", detailsCursor.getString(data1Index));
                        } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                .equals(detailsCursor.getString(mimetypeIndex))) {
                            infoObject.put("phoneNumber", detailsCursor.getString(data1Index));
                        }
                    } while (detailsCursor.moveToNext());
                    infoArray.put(infoObject);
                }
                CallbackUtil.close(detailsCursor);
            } while (cursor.moveToNext());
        }
        CallbackUtil.close(cursor);
        return infoArray;
    }

    /**
     * Each entry is applied as its own batch, so entries are committed one by one. name and
     * phoneNumber are both required; a missing key throws JSONException after earlier entries have
     * already been saved.
     */
    private static void writeAddressBook(Context aCtx, JSONArray aInfoArray) throws
            JSONException, RemoteException, OperationApplicationException {

        int length = aInfoArray.length();
        ContentResolver resolver = aCtx.getContentResolver();
        for (int i = 0; i < length; i++) {
            JSONObject infoObject = aInfoArray.getJSONObject(i);
            if (infoObject != null) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                // Operation 0 inserts a raw contact with a null account name. The two data inserts
                // use back-reference 0 to take that new raw contact's id, so this operation must
                // stay first.
                operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                infoObject.getString("name")).build());
                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                infoObject.getString("phoneNumber"))
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());

                resolver.applyBatch(ContactsContract.AUTHORITY, operations);
            }
        }
    }

    private static void applyWebViewStyle(WebViewHandle aHandle, JSONObject aStyleInfo)
            throws JSONException {

        // rotateMode is always set and defaults to 0; every other key is optional and applied only
        // when present.
        aHandle.setRotateMode(aStyleInfo.optInt("rotateMode", 0));
        if (aStyleInfo.has("background")) {
            JSONArray rgba = aStyleInfo.getJSONArray("background");
            // background is [r, g, b, a], with r, g and b from 0 to 255 and a as a 0 to 1
            // fraction. For example, [255, 0, 0, 0.5] gives alpha (int) 127.5 = 127, that is,
            // Color.argb(127, 255, 0, 0).
            aHandle.setBackground(Color.argb((int) (rgba.getDouble(3) * 255), rgba.getInt(0),
                    rgba.getInt(1), rgba.getInt(2)));
        }
        if (aStyleInfo.has("frame")) {
            JSONObject frame = aStyleInfo.getJSONObject("frame");
            // frame and closeBtn pass top, left, width and height in that order; contentSize
            // passes only width and height.
            aHandle.setFrame(frame.getInt("top"), frame.getInt("left"), frame.getInt("width"),
                    frame.getInt("height"));
        }
        if (aStyleInfo.has("contentSize")) {
            JSONObject frame = aStyleInfo.getJSONObject("contentSize");
            aHandle.setContentSize(frame.getInt("width"), frame.getInt("height"));
        }
        if (aStyleInfo.has("closeBtn")) {
            JSONObject frame = aStyleInfo.getJSONObject("closeBtn");
            aHandle.setCloseButton(frame.getInt("top"), frame.getInt("left"),
                    frame.getInt("width"), frame.getInt("height"));
        }
        if (aStyleInfo.has("toolBar")) {
            JSONArray array = aStyleInfo.getJSONArray("toolBar");
            // Copies the toolbar entries in order as strings.
            String[] toolbar = new String[array.length()];
            for (int i = 0; i < toolbar.length; i++) {
                toolbar[i] = array.getString(i);
            }
            aHandle.setToolBar(toolbar);
        }
        if (aStyleInfo.has("canScroll")) {
            // canScroll is read as an int and showProgress as a boolean; a value of another type
            // throws JSONException.
            aHandle.setScrollEnabled(aStyleInfo.getInt("canScroll"));
        }
        if (aStyleInfo.has("showProgress")) {
            aHandle.setShowProgress(aStyleInfo.getBoolean("showProgress"));
        }
    }

    /**
     * Returns null rather than an empty array for a null or empty JSON array; each element is
     * converted with getString.
     */
    private static String[] toStringArray(JSONArray aValue) throws JSONException {

        String[] array = null;

        if ((aValue != null) && (aValue.length() > 0)) {
            array = new String[aValue.length()];
            for (int i = 0, l = aValue.length(); i < l; i++) {
                array[i] = aValue.getString(i);
            }
        }

        return array;
    }

    private void openSmsIntent(Context aCtx, JSONObject aArgs) throws JSONException {

        // Receivers are joined with semicolons: ["123", "456"] builds "smsto:123;456;", and the
        // last character is then cut to give "smsto:123;456". With no receivers the URI stays
        // "smsto:" and nothing is cut.
        String[] phoneNumbers = toStringArray(aArgs.getJSONArray("receivers"));
        StringBuilder builder = new StringBuilder();
        builder.append("smsto:");
        for (String phone : phoneNumbers == null ? new String[0] : phoneNumbers) {
            builder.append(phone);
            builder.append(";");
        }
        // Drop the trailing separator.
        if (builder.indexOf(";") > 0) {
            builder.delete(builder.length() - 1, builder.length());
        }
        Uri uri = Uri.parse(builder.toString());
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setData(uri);
        // The message text goes into the sms_body extra, which messaging apps read as the initial
        // text.
        sendIntent.putExtra("sms_body", aArgs.getString("content"));
        aCtx.startActivity(sendIntent);
    }
}
