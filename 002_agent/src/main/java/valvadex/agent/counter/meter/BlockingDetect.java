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

	/** the last blocked transaction and the count of each service, the most recent 100 */
	private final LinkedHashMap<Integer, long[]> recent = new LinkedHashMap<Integer, long[]>(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<Integer, long[]> e) {
			return size() > 100;
		}
	};

	public void add(int hash, String name, long endTime, int elapsed) {
		long n;
		synchronized (recent) {
			long[] b = recent.get(hash);
			if (b == null)
				recent.put(hash, b = new long[3]);
			b[0] = endTime;
			b[1] = elapsed;
			n = ++b[2];
		}
		Logger.println("BlockingDetect-" + hash, 10, "blocked service " + name + " elapsed " + elapsed + " ms (" + n + " times)");
	}
}
