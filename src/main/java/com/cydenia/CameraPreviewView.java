/*
 * Shows a live camera preview inside a white frame sized to a crop rectangle, and on capture saves
 * a PNG of that rectangle cut from the drawing cache of a registered web view's parent. The
 * constructor fits the SurfaceView and a hidden ImageView to the screen's aspect ratio.
 * startPreview opens the camera and binds it to the surface holder, and the SurfaceHolder
 * callbacks rebind, restart or release it. takePhoto uses the camera that startPreview opened, so
 * it must come after it. The picture callback swaps the still image in over the preview, writes
 * the file at outputPath and reports through the CaptureListener.
 */
package com.cydenia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *
 * Camera预览组件
 */
public final class CameraPreviewView extends FrameLayout implements SurfaceHolder.Callback {
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;
    private String outputPath;
    private CaptureListener listener;
    private Camera camera;
    private boolean useBackCamera = true;
    private SurfaceView surfaceView;
    private FrameLayout container;
    private ImageView previewImage;
    private SurfaceHolder surfaceHolder;
    private CoreWebView webView;

    /**
     * Note the parameter order: cropY comes before cropX. The web view is looked up by id once
     * here and is later the source of the captured pixels.
     */
    public CameraPreviewView(Context context, String webViewId, int cropY, int cropX, int cropWidth, int cropHeight) {
        super(context);

        this.cropY = cropY;
        this.cropX = cropX;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.webView = WebViewRegistry.getWebView(webViewId);

        surfaceView = new SurfaceView(context);
        previewImage = new ImageView(context);
        previewImage.setVisibility(INVISIBLE);

        container = new FrameLayout(context);
        container.setBackgroundColor(Color.WHITE);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float actualWidth = metrics.widthPixels;
        float actualHeight = metrics.heightPixels;

        FrameLayout.LayoutParams sizeParams = new FrameLayout.LayoutParams(this.cropWidth, this.cropHeight);

        // Chooses which side of the preview to shrink so it keeps the screen's aspect ratio inside
        // the crop box. Example: a 1080x1920 screen (0.5625) with a 600x800 crop (0.75) takes this
        // branch, giving width 1080*800/1920 = 450 and left margin (600-450)/2 = 75, so the
        // preview is centred horizontally at full crop height.
        if (actualWidth / actualHeight < (float) cropWidth / cropHeight) {
            sizeParams.width = (int) (actualWidth * cropHeight / actualHeight);
            sizeParams.topMargin = 0;
            sizeParams.leftMargin = (int) ((cropWidth - sizeParams.width) / 2f);
        } else {
            // Here the width stays at cropWidth and the height shrinks, centred vertically.
            // Example: a 1080x1920 screen with a 300x800 crop gives height 1920*300/1080 = 533 and
            // top margin (800-533)/2 = 133.
            sizeParams.height = (int) (actualHeight * cropWidth / actualWidth);
            sizeParams.leftMargin = 0;
            sizeParams.topMargin = (int) ((cropHeight - sizeParams.height) / 2f);
        }

        // Both children share one LayoutParams, so the still image later shown in place of the
        // preview fills exactly the same box.
        container.addView(surfaceView, sizeParams);
        container.addView(previewImage, sizeParams);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(container, params);
    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    public void setListener(CaptureListener listener) {
        this.listener = listener;
    }

    public void setCameraFacing(int facing) {
        // Only the value 2 selects the back camera; any other value, including 0 and 1, selects
        // the front one.
        this.useBackCamera = facing == 2;
    }

    public static boolean hasFrontCamera(){
        // Decides from the camera count alone (two or more); the facing of each camera is not
        // inspected.
        return Camera.getNumberOfCameras()>=2;
    }

    public void takePhoto() {
        // With null shutter and raw callbacks, only pictureCallback fires, and it receives the
        // JPEG data.
        camera.takePicture(null, null, pictureCallback);
    }

    public void startPreview() {
        // The facing constant is passed directly to Camera.open as the camera id.
        int cameraId = useBackCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        camera = Camera.open(cameraId);
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException ignored) {}
        // Turns only the on-screen preview by 90 degrees; the JPEG data is not rotated by this,
        // which is why the picture callback rotates the bitmap itself.
        camera.setDisplayOrientation(90);
        camera.startPreview();
        camera.startPreview();
    }

    /**
     * Stops the preview and releases the camera, then nulls the field so a repeat call does
     * nothing; release() below does the same.
     */
    public void releaseCamera(){
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // Camera.PictureCallback接口监听照片拍摄情况
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Decodes the JPEG bytes into a Bitmap. The path string is only the drawable's source
            // name, and nothing is read from or written to it.
            Bitmap bm = ((BitmapDrawable) BitmapDrawable.createFromStream(new ByteArrayInputStream(data), Environment.getExternalStorageDirectory() + "/img.jpeg")).getBitmap();
            // Back-camera shots are turned 90 degrees and front-camera shots 270 degrees.
            Bitmap rotateBitmap = useBackCamera ? rotateBitmap(bm, 90) : rotateBitmap(bm, 270);
            // The still image replaces the live preview so that the drawing-cache capture below
            // shows the frozen photo; a SurfaceView's camera content does not appear in a drawing
            // cache.
            previewImage.setImageBitmap(rotateBitmap);
            previewImage.setVisibility(VISIBLE);
            surfaceView.setVisibility(INVISIBLE);
            previewImage.setDrawingCacheEnabled(true);

            // Takes the drawing cache of the web view's parent, whatever that parent draws, and
            // copies only the crop rectangle into a new cropWidth x cropHeight bitmap.
            View view = (View) webView.getParent();
            view.setDrawingCacheEnabled(true);
            Bitmap canvasBitmap = view.getDrawingCache();
            Bitmap outPutBm = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outPutBm);
            // The source rectangle is the crop box in the parent's coordinates and the destination
            // is the whole output bitmap, so the copy is 1:1 with no scaling.
            canvas.drawBitmap(canvasBitmap, new Rect(cropX, cropY, (cropX + cropWidth), (cropY + cropHeight)), new Rect(0, 0, cropWidth, cropHeight), null);
            File file = new File(outputPath);
            // Creates any missing parent directories. outputPath must be set before a picture is
            // taken, since the File is built from it.
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            FileOutputStream fileOutputStream = null;
            try {
                file.createNewFile();
                fileOutputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality value 80 has no effect.
                boolean saved = outPutBm.compress(Bitmap.CompressFormat.PNG, 80, fileOutputStream);
                if (saved) {
                    fileOutputStream.flush();
                }
                // On this path the live preview is restored before the listener hears the result.
                previewImage.setVisibility(INVISIBLE);
                surfaceView.setVisibility(VISIBLE);
                if (listener != null) {
                    listener.onCaptureResult(saved);
                }
            } catch (IOException e) {
                if (listener != null) {
                    listener.onCaptureResult(false);
                }
            }
            finally {
                if(fileOutputStream != null){
                    try {
                        fileOutputStream.close();
                    } catch (IOException ignored) {}
                }
            }
        }
    };

    /**
     * Rotates about the bitmap's centre and returns the new bitmap, recycling the input when a new
     * one was made, so callers must not use the argument afterwards. A zero angle or a null bitmap
     * is returned unchanged, and if memory runs out the original is returned unrotated.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotateDegree) {
        if (rotateDegree == 0 || null == bitmap) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(rotateDegree, (float) bitmap.getWidth() / 2,(float) bitmap.getHeight() / 2);
        try {
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            if (bitmap != bmp) {
                bitmap.recycle();
                bitmap = bmp;
            }
        } catch (OutOfMemoryError ignored) {
        }
        return bitmap;
    }

    /**
     * Rebinds an already opened camera to a newly created surface; if binding fails, the camera is
     * released.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(90);
            }
        } catch (IOException ignored) {
            release();
        }
    }

    /**
     * Restarts the preview after each change in surface size or format and cancels any autofocus
     * in progress.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            camera.startPreview();
            camera.cancelAutoFocus();
        }
    }

    /**
     * The camera is released whenever the surface goes away, so startPreview must be called again
     * to resume.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Receives true only when the PNG was compressed into the file, and false when writing fails.
     */
    public static interface CaptureListener {
        public void onCaptureResult(boolean success);
    }

}
