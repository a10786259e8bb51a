package com.cydenia.util;

import org.json.JSONObject;

public final class JsUtil {

	private JsUtil() {
	}

	/**
	 * Quotes a string as a JavaScript string literal.
	 */
	public static String quote(String text) {
		return JSONObject.quote(text);
	}
}
