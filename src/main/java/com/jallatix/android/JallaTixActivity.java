/*
 * Starts the core manager with this Activity before building the content from the saved state.
 */
package com.jallatix.android;

import android.os.Bundle;

/**
 * 承载广告内容的Activity
 */
public class JallaTixActivity extends AsauBaseActivity {

	@Override
	public Object initContent(Bundle savedInstanceState) {
		JallaTixCoreManager.getInstance().initJallaTixManager(this);
		return new JallaTixActivityContent(savedInstanceState);
	}

}
