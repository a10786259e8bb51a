package com.cydenia.util;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class CallbackUtil {

	private CallbackUtil() {
	}

	/**
	 * Closes a stream, cursor or client that is Closeable, ignoring a null one and any failure.
	 */
	public static void close(Object resource) {
		if (resource instanceof Closeable) {
			try {
				((Closeable) resource).close();
			} catch (Exception e) {
			}
		}
	}

	public static void clearQueue(Collection<?> queue) {
		if (queue != null) {
			queue.clear();
		}
	}

	public static void clearMap(Map<?, ?> map) {
		if (map != null) {
			map.clear();
		}
	}

	public static void clearCallbacks(List<?> callbacks) {
		if (callbacks != null) {
			callbacks.clear();
		}
	}
}
