package com.cydenia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * The content of a host Activity: the Activity hands itself over with setActivity and then
 * forwards each lifecycle call here. The calls below act on that Activity.
 */
public abstract class AsauBaseActivityContent {
	private Activity activity;
	protected final Bundle savedInstanceState;

	public AsauBaseActivityContent(Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	public Window getWindow() {
		return activity.getWindow();
	}

	public Intent getIntent() {
		return activity.getIntent();
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	public void setRequestedOrientation(int orientation) {
		activity.setRequestedOrientation(orientation);
	}

	public void setContentView(View view) {
		activity.setContentView(view);
	}

	public void finish() {
		activity.finish();
	}

	// Lifecycle hooks the Activity forwards; a content overrides the ones it needs.
	protected void onCreate(Bundle savedInstanceState) {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void onResume() {
	}

	protected void onPause() {
	}

	protected void onDestroy() {
	}

	/** Back finishes the Activity. */
	public void onBackPressed() {
		activity.finish();
	}
}
