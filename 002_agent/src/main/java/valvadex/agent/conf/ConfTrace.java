/*
 * Holds the profile-sending, error-stack and file-step settings as statics. `config()` fills them
 * at class initialisation and is registered with `ConfObserver` under the class name so it can run
 * again. The fields fall into three groups: profile and sending switches, error-stack switches
 * each paired with a depth, and file step and body limits.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

/** Profile contents, error stacks, file steps, and when a profile is dropped or sent. */
public class ConfTrace {
	public static boolean trace_send_enabled;
	public static boolean trace_zip_enabled;
	public static int trace_basetime;
	public static boolean trace_service_background_error_only_enabled;
	public static boolean trace_background_empty_profile_enabled;
	public static boolean trace_concern_error_enabled;
	public static boolean trace_header_only_enabled;
	public static boolean trace_point_step_message_enabled;
	public static boolean trace_error_step_enabled;
	public static boolean custid_v1_enabled;

	/**
	 * Most kinds of error (component, SQL, HTTP client, socket, end of transaction) have a boolean
	 * stack switch followed by an int depth. The method depth is paired with the component switch.
	 */
	public static int trace_exception_depth;
	public static boolean trace_component_error_stack;
	public static int trace_method_error_depth;
	public static boolean trace_sql_error_stack;
	public static int trace_sql_error_depth;
	public static boolean trace_httpc_error_stack;
	public static int trace_httpc_error_depth;
	public static boolean trace_socket_error_stack;
	public static int trace_socket_error_depth;
	public static boolean trace_endtx_error_stack;
	public static int trace_endtx_error_depth;
	public static boolean trace_exception_handler_overwrite_enabled;
	public static boolean trace_exception_stack_overwrite_enabled;

	/**
	 * The file step count, the length switch and the body settings are kept together here.
	 */
	public static int trace_file_step_max_count;
	public static boolean trace_file_step_legacy_enabled;
	public static boolean trace_file_length_enabled;
	public static boolean trace_filebody_enabled;
	public static String trace_filebody_postfix;
	public static int trace_filebody_length;

	static {
		config();
		ConfObserver.add(ConfTrace.class.getName(), new Runnable() {
			@Override
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();
		// Only `trace_send_enabled` and `trace_error_step_enabled` in this group default to true;
		// the others default to false.
		trace_send_enabled = conf.getBoolean("trace_send_enabled", true);
		trace_zip_enabled = conf.getBoolean("trace_zip_enabled", false);
		// Both time settings are read with 0 as their second argument.
		trace_basetime = conf.getInt("trace_basetime", 0);
		trace_service_background_error_only_enabled = conf.getBoolean("trace_service_background_error_only_enabled", false);
		trace_background_empty_profile_enabled = conf.getBoolean("trace_background_empty_profile_enabled", false);
		trace_concern_error_enabled = conf.getBoolean("trace_concern_error_enabled", false);
		trace_header_only_enabled = conf.getBoolean("trace_header_only_enabled", false);
		trace_point_step_message_enabled = conf.getBoolean("trace_point_step_message_enabled", false);
		trace_error_step_enabled = conf.getBoolean("trace_error_step_enabled", true);
		custid_v1_enabled = conf.getBoolean("custid_v1_enabled", false);

		// The exception depth and the end-of-transaction depth default to 10; the other depths
		// default to 5.
		trace_exception_depth = conf.getInt("trace_exception_depth", 10);
		trace_component_error_stack = conf.getBoolean("trace_component_error_stack", true);
		trace_method_error_depth = conf.getInt("trace_method_error_depth", 5);
		trace_sql_error_stack = conf.getBoolean("trace_sql_error_stack", true);
		trace_sql_error_depth = conf.getInt("trace_sql_error_depth", 5);
		trace_httpc_error_stack = conf.getBoolean("trace_httpc_error_stack", true);
		trace_httpc_error_depth = conf.getInt("trace_httpc_error_depth", 5);
		trace_socket_error_stack = conf.getBoolean("trace_socket_error_stack", true);
		trace_socket_error_depth = conf.getInt("trace_socket_error_depth", 5);
		trace_endtx_error_stack = conf.getBoolean("trace_endtx_error_stack", true);
		trace_endtx_error_depth = conf.getInt("trace_endtx_error_depth", 10);
		trace_exception_handler_overwrite_enabled = conf.getBoolean("trace_exception_handler_overwrite_enabled", false);
		trace_exception_stack_overwrite_enabled = conf.getBoolean("trace_exception_stack_overwrite_enabled", false);

		trace_file_step_max_count = conf.getInt("trace_file_step_max_count", 100);
		trace_file_step_legacy_enabled = conf.getBoolean("trace_file_step_legacy_enabled", false);
		trace_file_length_enabled = conf.getBoolean("trace_file_length_enabled", true);
		trace_filebody_enabled = conf.getBoolean("trace_filebody_enabled", false);
		// The postfix is read as a string and defaults to `.txt`.
		trace_filebody_postfix = conf.getValue("trace_filebody_postfix", ".txt");
		// The body length defaults to 256, alongside a step count default of 100.
		trace_filebody_length = conf.getInt("trace_filebody_length", 256);
	}
}
