package valvadex.agent.counter.meter;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.Logger;

/**
 * Keeps the services recently seen blocked (a transaction past the blocking time) and logs each.
 */
public class BlockingDetect {
	private static final BlockingDetect instance = new BlockingDetect();

	public static BlockingDetect getInstance() {
		return instance;
	}

	/** the count of each service, the most recent 100 */
	private final LinkedHashMap<Integer, Long> recent = new LinkedHashMap<Integer, Long>(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<Integer, Long> e) {
			return size() > 100;
		}
	};

	public void add(int hash, String name, long endTime, int elapsed) {
		long n;
		synchronized (recent) {
			Long c = recent.get(hash);
			recent.put(hash, n = c == null ? 1 : c + 1);
		}
		Logger.println("BlockingDetect-" + hash, 10, "blocked service " + name + " elapsed " + elapsed + " ms (" + n + " times)");
	}
}
