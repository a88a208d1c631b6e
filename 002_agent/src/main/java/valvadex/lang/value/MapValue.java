package valvadex.lang.value;

import java.util.LinkedHashMap;

/** Named values in insertion order; prints as {key=value, ...}. */
public class MapValue extends Value {
	private final LinkedHashMap<String, Value> map = new LinkedHashMap<String, Value>();

	public MapValue() {
	}

	public MapValue(MapValue copy) {
		map.putAll(copy.map);
	}

	public void put(String key, Value value) {
		map.put(key, value);
	}

	public void put(String key, String value) {
		map.put(key, new TextValue(value));
	}

	public void put(String key, long value) {
		map.put(key, new DecimalValue(value));
	}

	public void put(String key, boolean value) {
		map.put(key, new BooleanValue(value));
	}

	public Value get(String key) {
		return map.get(key);
	}

	public int size() {
		return map.size();
	}

	public String toString() {
		return map.toString();
	}
}
