/*
 * Holds the statistic switches and the Apdex threshold as statics. `config()` fills them at class
 * initialisation and registers with `ConfObserver` so it can refill them.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

/** Which statistics a finished transaction is counted into. */
public class ConfStat {
	public static boolean stat_ip_enabled;
	public static boolean stat_ipurl_enabled;
	public static boolean stat_status_url_enabled;
	public static boolean stat_useragent_enabled;
	public static boolean stat_login_enabled;
	public static boolean stat_domain_enabled;
	public static boolean stat_referer_enabled;
	/** Apdex threshold T in ms: satisfied up to T, tolerated up to 4T. */
	public static int stat_apdex_time;

	static {
		config();
		ConfObserver.add(ConfStat.class.getName(), new Runnable() {
			@Override
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();
		// Each statistic switch is read with true as its second argument.
		stat_ip_enabled = conf.getBoolean("stat_ip_enabled", true);
		stat_ipurl_enabled = conf.getBoolean("stat_ipurl_enabled", true);
		stat_status_url_enabled = conf.getBoolean("stat_status_url_enabled", true);
		stat_useragent_enabled = conf.getBoolean("stat_useragent_enabled", true);
		stat_login_enabled = conf.getBoolean("stat_login_enabled", true);
		stat_domain_enabled = conf.getBoolean("stat_domain_enabled", true);
		stat_referer_enabled = conf.getBoolean("stat_referer_enabled", true);
		// With the default of 1200, a response up to 1200 ms counts as satisfied and one up to
		// 4800 ms as tolerated.
		stat_apdex_time = conf.getInt("stat_apdex_time", 1200);
	}
}
