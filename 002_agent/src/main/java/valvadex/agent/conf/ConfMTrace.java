/*
 * Keeps the fixed multi-transaction header names and the reloadable mtrace settings. `config()`
 * runs at class initialisation and is registered with `ConfObserver` to run again.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;

/** Multi-transaction tracing: the header names (fixed) and the settings. */
public class ConfMTrace {
	/**
	 * These names are final, so a re-run of `config()` never changes them.
	 */
	public static final String _trace_mtrace_poid_key = "x-wtap-po";
	public static final String _trace_mtrace_spec_key1 = "x-wtap-sp1";
	public static final String _trace_mtrace_caller_key = "x-wtap-mst";

	public static boolean mtid_mtrace_enabled;
	public static boolean stat_mtrace_enabled;
	public static int mtrace_basetime;
	public static int mtrace_send_url_length;
	public static String mtrace_spec;
	public static int mtrace_spec_hash;

	static {
		config();
		ConfObserver.add(ConfMTrace.class.getName(), new Runnable() {
			@Override
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();
		mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", false);
		stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", true);
		mtrace_basetime = conf.getInt("mtrace_basetime", 0);
		mtrace_send_url_length = conf.getInt("mtrace_send_url_length", 80);
		mtrace_spec = conf.getValue("mtrace_spec", "");
		// An empty spec gives hash 0 without calling `HashUtil`. Any other spec gets
		// `HashUtil.hash`, recomputed on each run so it stays in step with `mtrace_spec`.
		mtrace_spec_hash = mtrace_spec.length() == 0 ? 0 : HashUtil.hash(mtrace_spec);
	}
}
