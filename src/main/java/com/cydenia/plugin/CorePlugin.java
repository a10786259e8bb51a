/*
 * Base type for plugins that receive a string action, a string of parameters and a callback, and
 * answer through that callback. It holds an Android context set by setContext and dropped by
 * clearContext. It also defines shared result objects, each pairing a numeric code with a message,
 * which subclasses send for success or for each kind of failure.
 */
package com.cydenia.plugin;

import android.content.Context;

import java.util.Observable;

public abstract class CorePlugin extends Observable {
	
	/**
	 * Null until setContext is called and again after clearContext, so subclasses that use it must
	 * handle null.
	 */
	protected Context context;
	
	public static final CydeNiaCallbackContext.CallbackResult FAIL_RESULT = new CydeNiaCallbackContext.CallbackResult(0, "Fail");
	public static final CydeNiaCallbackContext.CallbackResult OK_RESULT = new CydeNiaCallbackContext.CallbackResult(1, "OK");
	public static final CydeNiaCallbackContext.CallbackResult CLASS_NOT_FOUND_RESULT = new CydeNiaCallbackContext.CallbackResult(2, "Class not found");
	public static final CydeNiaCallbackContext.CallbackResult ILLEGAL_ACCESS_RESULT = new CydeNiaCallbackContext.CallbackResult(3, "Illegal access");
	public static final CydeNiaCallbackContext.CallbackResult INSTANTIATION_ERROR_RESULT = new CydeNiaCallbackContext.CallbackResult(4, "Instantiation error");
	public static final CydeNiaCallbackContext.CallbackResult MALFORMED_URL_RESULT = new CydeNiaCallbackContext.CallbackResult(5, "Malformed url");
	public static final CydeNiaCallbackContext.CallbackResult IO_ERROR_RESULT = new CydeNiaCallbackContext.CallbackResult(6, "IO error");
	public static final CydeNiaCallbackContext.CallbackResult INVALID_ACTION_RESULT = new CydeNiaCallbackContext.CallbackResult(7, "Invalid action");
	public static final CydeNiaCallbackContext.CallbackResult JSON_ERROR_RESULT = new CydeNiaCallbackContext.CallbackResult(8, "JSON error");
	public static final CydeNiaCallbackContext.CallbackResult ERROR_RESULT = new CydeNiaCallbackContext.CallbackResult(9, "Error");
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void clearContext() {
		context = null;
	}
	
	public abstract void execute(String action, String params, CydeNiaCallbackContext callback);
}
