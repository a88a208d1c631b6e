package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.agent.api.trace.TxTraceBackground;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.LongKeyMap;

/**
 * Holds a global txid-to-context table plus the calling thread's current context. A context can
 * sit on the thread without being in the table until its deferred registration completes.
 */
public class TraceContextManager {

	private static LongKeyMap<TraceContext> entry = new LongKeyMap<TraceContext>(1007, 0.7f);
	private static ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static LongEnumer keys() {
		return entry.keys();
	}

	public static int size() {
		return entry.size();
	}

	public static Enumeration<TraceContext> getContextEnumeration() {
		return entry.values();
	}

	public static LongKeyLinkedMap<TraceContext> getContextList() {
		LongKeyLinkedMap<TraceContext> out = new LongKeyLinkedMap<TraceContext>();
		try {
			Enumeration<TraceContext> tr = entry.values();
			while (tr.hasMoreElements()) {
				TraceContext ctx = tr.nextElement();
				if (ctx != null) {
					// The elapsed time is captured once while copying, so readers of the returned
					// list all see the same value. Any exception ends the copy early and returns
					// the partial list.
					ctx.currentElapsed = ctx.getElapsedTime(); // for cache
					out.put(ctx.txid, ctx);
				}
			}
		} catch (Exception ignore) {
		}
		return out;
	}

	/**
	 * This is a linear scan of all live contexts and returns the first match. It returns null when
	 * nothing matches or the scan throws.
	 */
	public static TraceContext findThread(long threadid) {
		try {
			Enumeration<TraceContext> en = entry.values();
			while (en.hasMoreElements()) {
				TraceContext ctx = en.nextElement();
				if (ctx != null && ctx.thread.getId() == threadid)
					return ctx;
			}
		} catch (Throwable t) {
		}
		return null;
	}

	public static TraceContext getContext(long txid) {
		return entry.get(txid);
	}

	public static TraceContext getLocalContext() {
		TraceContext ctx = local.get();
		// The flag is cleared before the table insert, so only the first call on a deferred
		// context registers it and writes the link.
		if (ctx != null && ctx.deferredRegistration) {
			ctx.deferredRegistration = false;
			entry.put(ctx.txid, ctx);
			TxTraceBackground.writeDeferredLink(ctx);
		}
		return ctx;
	}

	/**
	 * Returns 0 when the thread has no context. It never completes a deferred registration.
	 */
	public static long getCurrentTraceId() {
		TraceContext ctx = local.get();
		if (ctx == null)
			return 0;
		return ctx.txid;
	}

	/**
	 * Unlike getLocalContext, this never completes a deferred registration.
	 */
	public static TraceContext getCurrentAsyncContext() {
		return local.get();
	}

	private static void debug(TraceContext ctx) {
		MessageStep step = new MessageStep();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash("AsyncCtx");
		DataTextAgent.MESSAGE.add(step.hash, "AsyncCtx");
		step.desc = ctx.thread.getId() + " " + ctx.thread.getName();
		ctx.profile.add(step);
	}

	public static void start(TraceContext ctx) {
		local.set(ctx);
		entry.put(ctx.txid, ctx);

	}

	/**
	 * Register trace context in local thread storage only. Adding to entry
	 * (global trace table) and writing the deferred link are postponed until
	 * first access via getLocalContext().
	 */
	public static void startDeferred(TraceContext ctx) {
		ctx.deferredRegistration = true;
		local.set(ctx);
	}

	public static void end(long txid) {
		// If context was deferred but never registered, clean up flag
		TraceContext cur = local.get();
		// The flag is cleared only when the thread's context is the one being ended. The thread
		// slot is cleared regardless of txid.
		if (cur != null && cur.txid == txid) {
			cur.deferredRegistration = false;
		}
		local.set(null);
		entry.remove(txid);
	}

	/**
	 * Register trace context to global table only. Use when context was created
	 * with startDeferred() but needs to be visible to other threads.
	 */
	public static void register(TraceContext ctx) {
		entry.put(ctx.txid, ctx);
	}

	/**
	 * Unregister trace context from global table only.
	 */
	public static void unregister(long txid) {
		entry.remove(txid);
	}

	public static void startBatch(TraceContext ctx) {
		// A txid of 0 is treated as unassigned and replaced with a fresh key.
		if (ctx.txid == 0)
			ctx.txid = KeyGen.next();
	
		local.set(ctx);
		entry.put(ctx.txid, ctx);

	}

	public static void endBatch(long txid) {
		local.set(null);
		entry.remove(txid);
	}

	public static void startAsync(TraceContext ctx) {
		local.set(ctx);
		entry.put(ctx.txid, ctx);
	}

	public static void endLocalThreading(TraceContext ctx) {
		// Only the thread slot is cleared, so the context stays findable in the global table.
		local.set(null);
	}

	public static void endAsync(long txid) {
		local.set(null);
		entry.remove(txid);
	}

	public static Step[] getTxProfile(int maxLength) {
		TraceContext ctx = getLocalContext();
		if (ctx == null)
			return null;
		return ctx.profile.getLastSteps(maxLength);
	}


    public static void attach(TraceContext ctx) {
        // Sets the thread slot only. Neither the table nor the deferred flag is touched.
        local.set(ctx);
    }
    
    public static TraceContext peekLocalContext() {
        return local.get();
    }
    
    public static void detach() {
        local.set(null);
    }
	
    private static ThreadLocal<Object> asyncFlag = new ThreadLocal<Object>();
	public static boolean isAsyncRun(){
	    // Only presence matters here; any non-null value marks the thread as in an async run.
	    return asyncFlag.get() != null;
	}
	
	public static void closeAsync(){
	    asyncFlag.set(null);
	}
	
	public static void openAsync(){
	    asyncFlag.set("");
	}

	/**
	 * Thread-local httpc context for the current outbound call, readable via
	 * {@link #currentHttpc()}.
	 */
	private static final ThreadLocal<HttpcContext> httpc = new ThreadLocal<HttpcContext>();

	/**
	 * Publish the given context on the calling thread, returning the
	 * previous value so the caller can restore it on span exit.
	 */
	public static HttpcContext bindHttpc(HttpcContext handle) {
		HttpcContext previous = httpc.get();
		httpc.set(handle);
		return previous;
	}

	public static HttpcContext currentHttpc() {
		return httpc.get();
	}

	public static void restoreHttpc(HttpcContext previous) {
		// Null means no earlier binding, so the slot is removed rather than set to null.
		if (previous == null) {
			httpc.remove();
		} else {
			httpc.set(previous);
		}
	}

}
