/*
 * Passes the saved instance state unchanged to the WebView host base class.
 */
package com.jallatix.android;

import android.os.Bundle;

import com.cydenia.WebViewHostActivity;

public class JallaTixActivityContent extends WebViewHostActivity {
	public JallaTixActivityContent(Bundle savedInstanceState) {
		super(savedInstanceState);
	}
}
