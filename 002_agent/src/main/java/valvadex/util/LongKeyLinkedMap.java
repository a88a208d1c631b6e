package valvadex.util;

import java.util.LinkedHashMap;

/** A LongKeyMap in insertion order. */
public class LongKeyLinkedMap<V> extends LongKeyMap<V> {
	public LongKeyLinkedMap() {
		super(new LinkedHashMap<Long, V>());
	}
}
