package valvadex.agent.stat;

import java.util.HashMap;

/**
 * A bounded table of statistics: an entry is made on its first use, and null is returned for a
 * new key once the table is full.
 */
public abstract class StatTable<K, V> {
	private final HashMap<K, V> table = new HashMap<K, V>();
	private final int max;

	protected StatTable(int max) {
		this.max = max;
	}

	protected abstract V create(K key);

	protected synchronized V get(K key) {
		V v = table.get(key);
		if (v == null && table.size() < max) {
			v = create(key);
			table.put(key, v);
		}
		return v;
	}
}
