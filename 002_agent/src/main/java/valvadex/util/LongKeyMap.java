package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/** A long-keyed map, safe for several threads; values() and keys() are snapshots. */
public class LongKeyMap<V> {
	final Map<Long, V> map;

	public LongKeyMap(int cap, float load) {
		this(new HashMap<Long, V>(cap, load));
	}

	LongKeyMap(Map<Long, V> map) {
		this.map = map;
	}

	public synchronized V get(long key) {
		return map.get(key);
	}

	public synchronized V put(long key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(long key) {
		return map.remove(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized Enumeration<V> values() {
		return Collections.enumeration(new ArrayList<V>(map.values()));
	}

	public synchronized LongEnumer keys() {
		final long[] k = new long[map.size()];
		int i = 0;
		for (Long key : map.keySet())
			k[i++] = key;
		return new LongEnumer() {
			int n;

			public boolean hasMoreElements() {
				return n < k.length;
			}

			public long nextLong() {
				if (n >= k.length)
					throw new NoSuchElementException();
				return k[n++];
			}
		};
	}
}
