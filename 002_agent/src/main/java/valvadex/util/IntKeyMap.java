package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/** An int-keyed map, safe for several threads; values() is a snapshot. */
public class IntKeyMap<V> {
	private final HashMap<Integer, V> map;

	public IntKeyMap() {
		this(16, 0.75f);
	}

	public IntKeyMap(int cap, float load) {
		map = new HashMap<Integer, V>(cap, load);
	}

	public synchronized V get(int key) {
		return map.get(key);
	}

	public synchronized V put(int key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(int key) {
		return map.remove(key);
	}

	public synchronized boolean containsKey(int key) {
		return map.containsKey(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized Enumeration<V> values() {
		return Collections.enumeration(new ArrayList<V>(map.values()));
	}

	public synchronized void clear() {
		map.clear();
	}
}
