package valvadex.util;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class KeyGen {
	private static final AtomicLong seq = new AtomicLong(new Random().nextLong());

	/** A non-zero key, unique in this JVM: a random base plus a counter. */
	public static long next() {
		long k;
		do {
			k = seq.incrementAndGet();
		} while (k == 0);
		return k;
	}
}
