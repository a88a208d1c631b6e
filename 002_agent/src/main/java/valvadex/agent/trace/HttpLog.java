package valvadex.agent.trace;

/**
 * The request log of a context (TraceContext.reqlog).
 */
public class HttpLog {
}
