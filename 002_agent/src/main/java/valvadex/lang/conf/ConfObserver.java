package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Logger;

/**
 * The reloads to run after a configuration change, by name: a later add with the same name
 * replaces the earlier one.
 */
public class ConfObserver {
	private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable r) {
		observers.put(name, r);
	}

	/** Runs every reload; one that fails is logged and the rest still run. */
	public static void run() {
		List<Map.Entry<String, Runnable>> list;
		synchronized (ConfObserver.class) {
			list = new ArrayList<Map.Entry<String, Runnable>>(observers.entrySet());
		}
		for (Map.Entry<String, Runnable> e : list) {
			try {
				e.getValue().run();
			} catch (Throwable t) {
				Logger.println("ConfObserver", e.getKey() + " " + t);
			}
		}
	}
}
