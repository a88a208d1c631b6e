package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A String-keyed map in insertion order, safe for several threads; setMax bounds it. */
public class StringKeyLinkedMap<V> {
	private final LinkedHashMap<String, V> map = new LinkedHashMap<String, V>();
	private int max;

	public synchronized V get(String key) {
		return map.get(key);
	}

	public synchronized V put(String key, V value) {
		V old = map.put(key, value);
		trim(map, max);
		return old;
	}

	/** Keeps at most max entries (0: no bound), dropping the eldest. */
	public synchronized StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		trim(map, max);
		return this;
	}

	private static void trim(Map<?, ?> map, int max) {
		Iterator<?> it = map.keySet().iterator();
		while (max > 0 && map.size() > max) {
			it.next();
			it.remove();
		}
	}
}
