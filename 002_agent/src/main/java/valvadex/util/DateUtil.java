package valvadex.util;

public class DateUtil {
	/** A monotonic clock in milliseconds, for elapsed times only. */
	public static long nanoToMillis() {
		return System.nanoTime() / 1000000L;
	}
}
