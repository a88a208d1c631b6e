/*
 * Keeps the anylink7 weaving flags in static fields, which are loaded from the agent configuration
 * when the class initializes and reloaded by the observer registered under the plugin title.
 */
package valvadex.anylink7;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
	public static String weaving_plugin_title = "weaving@anylink7";
	public static boolean debug_anylink7_enabled = false;
	public static boolean tmp_anylink_end_enabled = false;
	/**
	 * config never reads errCnt, so it keeps 30 across reloads.
	 */
	public static int errCnt = 30;

	static {
		config();

		ConfObserver.add(weaving_plugin_title, new java.lang.Runnable() {
			@Override
			public void run() {
				config();
			}
		});
	}

	/**
	 * A missing key leaves its flag false.
	 */
	protected static void config() {
		Configure conf = Configure.getInstance();

		// 디버깅용
		debug_anylink7_enabled = conf.getBoolean("debug_anylink7_enabled", false);

		// 임시방편
		tmp_anylink_end_enabled = conf.getBoolean("tmp_anylink_end_enabled", false);
	}
}
