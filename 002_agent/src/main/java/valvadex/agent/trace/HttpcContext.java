package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

/**
 * An outbound HTTP call in flight: its transaction, the call and its start (ms into the
 * transaction). It may be ended on another thread than the one that started it.
 */
public class HttpcContext {
	public final TraceContext ctx;
	public final HttpCallSpec call;
	public final int start;
	/** The thread's current call before this one, bound again when this one ends on that thread. */
	public HttpcContext previous;

	public HttpcContext(TraceContext ctx, HttpCallSpec call, int start) {
		this.ctx = ctx;
		this.call = call;
		this.start = start;
	}
}
