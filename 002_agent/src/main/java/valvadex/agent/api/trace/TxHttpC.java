package valvadex.agent.api.trace;

import valvadex.agent.trace.ExceptionUnwrapper;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.TextValue;
import valvadex.util.HashUtil;

/**
 * Outbound HTTP calls of the thread's transaction.
 */
public class TxHttpC {
	/** Starts the call; null when this thread has no transaction. */
	public static HttpcContext startHttpCall(HttpCallSpec call) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return null;
		HttpcContext hctx = new HttpcContext(ctx, call, ctx.getElapsedTime());
		ctx.httpc_url = call.url;
		ctx.httpc_host = call.host;
		ctx.httpc_port = call.port;
		ctx.httpc_stepId = call.stepId;
		ctx.httpc_stime = hctx.start;
		int hash = HashUtil.hash(call.url == null ? "" : call.url);
		ctx.active_httpc_hash = hash == 0 ? 1 : hash; // 0 would read as no call in flight
		hctx.previous = TraceContextManager.bindHttpc(hctx);
		return hctx;
	}

	/**
	 * Ends the call as a step of its transaction. It may run on another thread than the start,
	 * so the transaction comes from the HttpcContext.
	 */
	public static void endHttpCall(Object o, int status, String reason, Throwable thr) {
		if (!(o instanceof HttpcContext))
			return;
		HttpcContext hctx = (HttpcContext) o;
		TraceContext ctx = hctx.ctx;
		HttpCallSpec call = hctx.call;
		int elapsed = ctx.getElapsedTime() - hctx.start;
		MessageStepX step = new MessageStepX();
		step.title = "HTTP-CALL";
		step.start_time = hctx.start;
		step.desc = call.url;
		step.setAttr("url", new TextValue(call.url));
		step.setAttr("host", new TextValue(call.host));
		step.setAttr("port", new DecimalValue(call.port));
		step.setAttr("driver", new TextValue(call.driver));
		step.setAttr("status", new DecimalValue(status));
		if (reason != null)
			step.setAttr("reason", new TextValue(reason));
		step.setAttr("elapsed", new DecimalValue(elapsed));
		step.setAttr("stepId", new DecimalValue(call.stepId));
		ctx.profile.add(step);
		ctx.httpc_count++;
		ctx.httpc_time += elapsed;
		ctx.active_httpc_hash = 0;
		if (TraceContextManager.currentHttpc() == hctx)
			TraceContextManager.restoreHttpc(hctx.previous);
		ctx.handleHttpcErrorStack(ExceptionUnwrapper.represent(thr));
	}
}
