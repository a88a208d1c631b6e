package valvadex.agent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent's log: each line goes to standard output with the time and an id. The forms with
 * {@code seconds} print at most once per that many seconds for one id.
 */
public class Logger {
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
	private static final Map<String, Long> lastTime = new HashMap<String, Long>();

	public static void println(String msg) {
		println("VALVADEX", msg);
	}

	public static void println(String id, String msg) {
		String time;
		synchronized (format) {
			time = format.format(new Date());
		}
		System.out.println(time + " [" + id + "] " + msg);
	}

	public static void println(String id, int seconds, String msg) {
		if (due(id, seconds)) {
			println(id, msg);
		}
	}

	public static void println(String id, int seconds, Throwable t) {
		if (due(id, seconds)) {
			println(id, String.valueOf(t));
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
	}

	private static boolean due(String id, int seconds) {
		long now = System.currentTimeMillis();
		synchronized (lastTime) {
			Long last = lastTime.get(id);
			if (last != null && now < last.longValue() + seconds * 1000L) {
				return false;
			}
			lastTime.put(id, now);
			return true;
		}
	}
}
