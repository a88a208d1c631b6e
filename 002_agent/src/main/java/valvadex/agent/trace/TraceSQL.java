package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.lang.step.SqlStepX;
import valvadex.util.DateUtil;

/**
 * Called from the JDBC driver classes that StatementCV, PreparedStatementCV, CallableStatementCV and
 * ResultSetCV rewrite. Never throws into the driver.
 */
public class TraceSQL {

	/**
	 * At the entry of an execute method. Returns the marker end takes, or null when there is no
	 * context or a traced call already runs on it (one call is one step).
	 */
	public static Object start(Object sql) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null || ctx.sql != null)
				return null;
			SqlStepX step = new SqlStepX();
			step.start_time = ctx.getElapsedTime();
			// A driver's statement object gives its SQL by toString.
			step.sql = sql == null ? null : sql.toString();
			ctx.sql = step;
			return ctx;
		} catch (Throwable t) {
			Logger.println("TraceSQL", 10, t);
			return null;
		}
	}

	/** At every exit of a method start was called in: thr is null on a normal return. */
	public static void end(Object marker, Throwable thr) {
		if (marker == null)
			return;
		try {
			TraceContext ctx = (TraceContext) marker;
			SqlStepX step = ctx.sql;
			ctx.sql = null;
			if (step == null)
				return;
			step.elapsed = ctx.getElapsedTime() - step.start_time;
			if (thr != null)
				step.error = thr.toString();
			ctx.sql_count++;
			ctx.sql_time += step.elapsed;
			ctx.profile.add(step);
			ctx.handleSqlErrorStack(thr);
		} catch (Throwable t) {
			Logger.println("TraceSQL", 10, t);
		}
	}

	/** At the entry of ResultSet.next(): the time fetch takes. */
	public static long fetchStart() {
		return DateUtil.nanoToMillis();
	}

	/** At the return of ResultSet.next(): counts a row when it gave one, and the time. */
	public static void fetch(boolean row, long stime) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null)
				return;
			if (row)
				ctx.rs_count++;
			ctx.rs_time += DateUtil.nanoToMillis() - stime;
		} catch (Throwable t) {
			Logger.println("TraceSQL", 10, t);
		}
	}
}
