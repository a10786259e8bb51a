package com.cydenia;

import android.content.Context;

import java.util.HashMap;

/**
 * Keeps the camera previews by the id of the web view they were requested for.
 */
public final class CameraViewRegistry {
	private static HashMap<String, CameraPreviewView> cameraViews = new HashMap<String, CameraPreviewView>(4);

	private CameraViewRegistry() {
	}

	public static CameraPreviewView getCameraView(String id) {
		return cameraViews.get(id);
	}

	public static CameraPreviewView createCameraView(Context context, String id, int top, int left, int width, int height) {
		CameraPreviewView view = new CameraPreviewView(context, id, top, left, width, height);
		cameraViews.put(id, view);
		return view;
	}

	public static void removeCameraView(String id) {
		cameraViews.remove(id);
	}
}
