package com.jallatix.android;

import android.content.Context;

import com.cydenia.ConfigManager;

import java.io.File;

/**
 * The SDK's core version and where its core pages lie: files/JallaTix/<version>/index.html.
 */
final class JallaTixResources extends ConfigManager.Config {

	JallaTixResources(Context context) {
		version = JallaTixEnviroment.SDK_Version;
		pageRoot = context.getFilesDir().getAbsolutePath() + File.separator
				+ JallaTixEnviroment.JallaTix_Root_Dir + File.separator;
	}
}
