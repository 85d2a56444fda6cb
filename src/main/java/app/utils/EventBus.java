/*
 * Keeps one process-wide list of orientation listeners and calls each of them, on the posting
 * thread, whenever post is called.
 */
package app.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the device orientation (in degrees) from the activity to the registered listeners.
 */
public class EventBus {

	public interface Listener {
		void onOrientationChange(int orientation);
	}

	private static final EventBus instance = new EventBus();

	/**
	 * Copy-on-write lets listeners register or unregister during post without a
	 * ConcurrentModificationException; each post iterates over the list as it stood when the loop
	 * began.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();

	public static EventBus getInstance() {
		return instance;
	}

	public void register(Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregister(Listener listener) {
		listeners.remove(listener);
	}

	public void post(int orientation) {
		for (Listener listener : listeners) {
			listener.onOrientationChange(orientation);
		}
	}
}
