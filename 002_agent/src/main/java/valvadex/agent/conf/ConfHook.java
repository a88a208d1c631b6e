/*
 * Holds the JDBC hook switches and driver-class lists as static fields that `config()` fills from
 * `Configure`. The static block runs `config()` once when the class initialises, then registers
 * the same method with `ConfObserver` under the class name so it can run again later. Code reads
 * the fields directly and gets whatever the latest run wrote.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

/** The JDBC hook switches and the driver classes each hook adds (comma-separated). */
public class ConfHook {
	/**
	 * Each switch is read with true as its second argument.
	 */
	public static boolean hook_dbsql_enabled;
	public static boolean hook_jdbc_stmt_default_enabled;
	public static boolean hook_jdbc_pstmt_default_enabled;
	public static boolean hook_jdbc_cstmt_default_enabled;
	public static boolean hook_jdbc_rs_default_enabled;
	public static boolean hook_oracle_stmt_enabled;
	public static boolean hook_oracle_pstmt_enabled;
	public static boolean hook_oracle_cstmt_enabled;
	public static boolean hook_oracle_rs_enabled;
	/**
	 * These lists are read with an empty string as the default. In the comma-separated form
	 * `HookingSet.getHookingClassSet` reads, an empty string gives an empty set.
	 */
	public static String hook_jdbc_stmt_classes;
	public static String hook_jdbc_pstmt_classes;
	public static String hook_jdbc_pstmt_nofield_classes;
	public static String hook_jdbc_cstmt_classes;
	public static String hook_jdbc_rs_classes;

	static {
		// This runs before registering, so the fields are filled before anything can read them.
		config();
		ConfObserver.add(ConfHook.class.getName(), new Runnable() {
			@Override
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();
		hook_dbsql_enabled = conf.getBoolean("hook_dbsql_enabled", true);
		hook_jdbc_stmt_default_enabled = conf.getBoolean("hook_jdbc_stmt_default_enabled", true);
		hook_jdbc_pstmt_default_enabled = conf.getBoolean("hook_jdbc_pstmt_default_enabled", true);
		hook_jdbc_cstmt_default_enabled = conf.getBoolean("hook_jdbc_cstmt_default_enabled", true);
		hook_jdbc_rs_default_enabled = conf.getBoolean("hook_jdbc_rs_default_enabled", true);
		hook_oracle_stmt_enabled = conf.getBoolean("hook_oracle_stmt_enabled", true);
		hook_oracle_pstmt_enabled = conf.getBoolean("hook_oracle_pstmt_enabled", true);
		hook_oracle_cstmt_enabled = conf.getBoolean("hook_oracle_cstmt_enabled", true);
		hook_oracle_rs_enabled = conf.getBoolean("hook_oracle_rs_enabled", true);
		hook_jdbc_stmt_classes = conf.getValue("hook_jdbc_stmt_classes", "");
		hook_jdbc_pstmt_classes = conf.getValue("hook_jdbc_pstmt_classes", "");
		hook_jdbc_pstmt_nofield_classes = conf.getValue("hook_jdbc_pstmt_nofield_classes", "");
		hook_jdbc_cstmt_classes = conf.getValue("hook_jdbc_cstmt_classes", "");
		hook_jdbc_rs_classes = conf.getValue("hook_jdbc_rs_classes", "");
	}
}
