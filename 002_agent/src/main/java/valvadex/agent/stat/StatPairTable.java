package valvadex.agent.stat;

import valvadex.lang.pack.TimeCount;

/**
 * Counts and times per pair of hashes (e.g. a status and a service).
 */
public class StatPairTable extends StatTable<Long, TimeCount> {
	protected StatPairTable() {
		super(2000);
	}

	protected TimeCount create(Long key) {
		return new TimeCount();
	}

	public TimeCount getService(int key, int service) {
		return get(((long) key << 32) | (service & 0xffffffffL));
	}
}
