package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Logger;

/**
 * The reloads to run after a configuration change, each with its name: every add is kept, as
 * each class loader's copy of a class registers its own reload under the same name.
 */
public class ConfObserver {
	private static final Map<Runnable, String> observers = new LinkedHashMap<Runnable, String>();

	public static synchronized void add(String name, Runnable r) {
		observers.put(r, name);
	}

	/** Runs every reload; one that fails is logged and the rest still run. */
	public static void run() {
		List<Map.Entry<Runnable, String>> list;
		synchronized (ConfObserver.class) {
			list = new ArrayList<Map.Entry<Runnable, String>>(observers.entrySet());
		}
		for (Map.Entry<Runnable, String> e : list) {
			try {
				e.getKey().run();
			} catch (Throwable t) {
				Logger.println("ConfObserver", e.getValue() + " " + t);
			}
		}
	}
}
