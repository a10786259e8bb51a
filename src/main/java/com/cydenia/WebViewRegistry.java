package com.cydenia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps registered contexts and WebView handles by id.
 */
public final class WebViewRegistry {
	public static Class<?> activityClass;
	
	private static HashMap<String, Context> contexts = new HashMap<String, Context>(8);
	private static HashMap<String, CoreWebView.WebViewHandle> handles = new HashMap<String, CoreWebView.WebViewHandle>(8);
	
	public static void registerContext(Context context, String id) {
		contexts.put(id, context);
	}
	
	public static void unregisterContext(String id) {
		contexts.remove(id);
	}
	
	public static Context getContext(String id) {
		return contexts.get(id);
	}
	
	public static boolean hasContext(String id) {
		return contexts.containsKey(id);
	}
	
	/**
	 * Create a new handle
	 *
	 * @param id
	 *            Unique identifier for a handle
	 * @return Newly created handle
	 */
    public static CoreWebView.WebViewHandle createDefaultHandle(String id) {
    	return createHandle(id, 0);
    }
    
	/**
	 * Create a new handle
	 *
	 * @param id
	 *            Unique identifier for a handle
	 * @param layoutScheme
	 *            Layout scheme passed to the handle
	 * @return Newly created handle
	 */
    public static CoreWebView.WebViewHandle createHandle(String id, int layoutScheme) {
        CoreWebView.WebViewHandle handle = new CoreWebView.WebViewHandle(id, layoutScheme);
        handles.put(id, handle);
        return handle;
    }
    
    public static void destroyHandle(String id) {
    	WebViewRegistry.removeHandle(id);
    }

    public static void removeAllHandles() {
        if(handles!=null) {
            // Iterate over a copy, removeHandle modifies the map
            for(String id : new ArrayList<String>(handles.keySet())) {
                removeHandle(id);
            }
        }
    }

    public static void clearContexts() {
        contexts.clear();
    }
    
    public static CoreWebView getWebView(String id) {
		CoreWebView webView = null;
		
		if (handles.containsKey(id)) {
			CoreWebView.WebViewHandle handle = handles.get(id);
			webView = handle.getView();
		}
		
		
		return webView;
	}
    
    public static CoreWebView.WebViewHandle getHandle(String id) {
    	return handles.get(id);
    }
    
    public static boolean hasHandle(String id) {
    	return handles.containsKey(id); 
    }
    
    public static void removeHandle(String id) {
		if(handles.containsKey(id)) {
			CoreWebView.WebViewHandle handle = handles.get(id);
			handles.remove(id);
			handle.destroy();
		}
	}
    
    /**
     * Shows the handle's view in its own window: a WebViewDialog for layout scheme 2, else
     * activityClass. Both read the id from the Intent's "webview_id".
     */
    public static void openWebView(Context context, String id) {
        Intent intent = new Intent();
        intent.putExtra("webview_id", id);
        CoreWebView.WebViewHandle handle = handles.get(id);
        if (handle != null && handle.getLayoutScheme() == 2) {
            new WebViewDialog(context, intent).show();
        } else {
            intent.setClass(context, activityClass);
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    public static void closeWebView(String id) {
        CoreWebView webView = getWebView(id);
        if (webView != null) {
            webView.close();
        }
    }

    public static void attachContext(Context context, String id) {
    	if(handles.containsKey(id)) {
	    	CoreWebView.WebViewHandle handle = handles.get(id);
	    	handle.attach(context);
    	}
    }
}
