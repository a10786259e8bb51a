/*
 * Runs an Activity whose behavior lives in a content object that the subclass builds in
 * initContent. onCreate wraps that object through AsauClass.getInstance(this).getCoreClass, binds
 * it, and then calls its setActivity and onCreate by name. Later lifecycle callbacks are relayed
 * the same way through forward, which only acts once the wrap has succeeded.
 */
package com.jallatix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * An Activity whose work is done by a content object from initContent: it hands itself to the
 * content and forwards each lifecycle call to it through AsauClass.DexClass.
 */
public abstract class AsauBaseActivity extends Activity {
	/**
	 * Stays null if wrapping fails, including when initContent returns null, since getClass then
	 * throws inside the try; forward then skips every call.
	 */
	private AsauClass.DexClass mContent;

	public abstract Object initContent(Bundle savedInstanceState);

	/**
	 * Reflective failures are printed rather than rethrown, so a content object that lacks one of
	 * these methods does not break the lifecycle.
	 */
	private void forward(String methodName, Class<?>[] argTypes, Object... args) {
		if (mContent == null) {
			return;
		}
		try {
			mContent.invoke(methodName, argTypes, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Object content = initContent(savedInstanceState);
		try {
			mContent = AsauClass.getInstance(this).getCoreClass(content.getClass().getName());
			mContent.setInstance(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The activity is handed over before onCreate is forwarded, so the content already holds
		// it when its own onCreate runs.
		forward("setActivity", new Class<?>[] { Activity.class }, this);
		forward("onCreate", new Class<?>[] { Bundle.class }, savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		forward("onConfigurationChanged", new Class<?>[] { Configuration.class }, newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		forward("onActivityResult", new Class<?>[] { int.class, int.class, Intent.class }, requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		forward("onResume", null);
	}

	@Override
	protected void onPause() {
		// Pause and destroy reach the content before super runs; resume and configuration changes
		// reach it after.
		forward("onPause", null);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back leaves the activity open unless the content closes it.
		forward("onBackPressed", null);
	}

	@Override
	protected void onDestroy() {
		forward("onDestroy", null);
		super.onDestroy();
	}
}
