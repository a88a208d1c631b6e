package valvadex.agent.stat;

import valvadex.lang.pack.TimeCount;

/**
 * Counts per hash.
 */
public class StatCounter extends StatTable<Integer, TimeCount> {
	protected StatCounter() {
		super(2000);
	}

	protected TimeCount create(Integer key) {
		return new TimeCount();
	}

	protected synchronized void inc(int key) {
		TimeCount c = get(key);
		if (c != null)
			c.count++;
	}
}
