package valvadex.util;

import java.util.LinkedHashMap;

/** A LongKeyMap in insertion order; setMax bounds it by dropping the eldest entries. */
public class LongKeyLinkedMap<V> extends LongKeyMap<V> {
	private int max;

	public LongKeyLinkedMap() {
		super(new LinkedHashMap<Long, V>());
	}

	public synchronized LongKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		StringKeyLinkedMap.trim(map, max);
		return this;
	}

	public synchronized V put(long key, V value) {
		V old = map.put(key, value);
		StringKeyLinkedMap.trim(map, max);
		return old;
	}
}
