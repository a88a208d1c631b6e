/*
 * Holds the blocking-detection switch (read with false) and time (read with 5000), filled by
 * `config()` at class initialisation and again through `ConfObserver`.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfThrottle {
	public static boolean blocking_detect_enabled;
	public static int blocking_detect_time;

	static {
		config();
		ConfObserver.add(ConfThrottle.class.getName(), new Runnable() {
			@Override
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();
		blocking_detect_enabled = conf.getBoolean("blocking_detect_enabled", false);
		blocking_detect_time = conf.getInt("blocking_detect_time", 5000);
	}
}
