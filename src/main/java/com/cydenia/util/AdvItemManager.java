package com.cydenia.util;

import com.cydenia.plugin.MainThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hands each value put under a key to the observers registered for that key, on the main thread.
 */
public final class AdvItemManager {

	public interface Observer {
		void update(String key, Object value);
	}

	private static AdvItemManager instance;

	private final HashMap<String, List<Observer>> observers = new HashMap<String, List<Observer>>(8);

	public static synchronized AdvItemManager getInstance() {
		if (instance == null) {
			instance = new AdvItemManager();
		}
		return instance;
	}

	public synchronized void register(String key, Observer observer) {
		List<Observer> list = observers.get(key);
		if (list == null) {
			list = new ArrayList<Observer>(2);
			observers.put(key, list);
		}
		if (observer != null && !list.contains(observer)) {
			list.add(observer);
		}
	}

	public synchronized void unregister(String key, Observer observer) {
		List<Observer> list = observers.get(key);
		if (list != null) {
			list.remove(observer);
			if (list.isEmpty()) {
				observers.remove(key);
			}
		}
	}

	public void put(final String key, final Object value) {
		final List<Observer> targets;
		synchronized (this) {
			List<Observer> list = observers.get(key);
			if (list == null) {
				return;
			}
			// an observer may unregister itself while it is updated
			targets = new ArrayList<Observer>(list);
		}
		Runnable update = new Runnable() {
			@Override
			public void run() {
				for (Observer observer : targets) {
					observer.update(key, value);
				}
			}
		};
		// observers touch views and web views, which only the main thread may do
		if (MainThread.getInstance().isMainThread()) {
			update.run();
		} else {
			MainThread.getInstance().getHandler().post(update);
		}
	}

	public synchronized void reset() {
		observers.clear();
	}
}
