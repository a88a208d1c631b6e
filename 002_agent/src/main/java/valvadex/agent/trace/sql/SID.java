package valvadex.agent.trace.sql;

/**
 * The id of the statement being loaded (TraceContext.sid).
 */
public class SID {
}
