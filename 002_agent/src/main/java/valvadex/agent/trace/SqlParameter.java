package valvadex.agent.trace;

/**
 * The bound parameters of the running SQL (TraceContext.sqlParam).
 */
public class SqlParameter {
}
