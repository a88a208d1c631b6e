/*
 * Exercises the transaction API on the current thread. startTx binds a context both as the
 * thread's local context and under its txid. endTx unbinds it only once, stores the cause of a
 * reflective wrapper, and folds the context's counters into per-service statistics unless the
 * context has a parent. The second test nests HTTP calls and ends the outer call from another
 * thread. It then checks the context's call counters and the message steps recorded in its
 * profile.
 */
package valvadex.agent.api.trace;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.DecimalValue;
import valvadex.util.HashUtil;

public class TxTraceTest {
	/**
	 * Statistics are keyed by the hash of the service name, so this reads the record that endTx
	 * fed.
	 */
	private static TransactionRec stat(String service) {
		return StatTranx.getInstance().getService(HashUtil.hash(service));
	}

	@Test
	public void startAndEnd() {
		// With multi-trace ids enabled, startTx gives the context a non-zero mtid.
		ConfMTrace.mtid_mtrace_enabled = true;
		TraceContext ctx = TxTrace.startTx("/tx/start-end");
		long txid = ctx.txid;
		assertSame(ctx, TraceContextManager.getLocalContext());
		assertSame(ctx, TraceContextManager.getContext(txid));
		assertSame(Thread.currentThread(), ctx.thread);
		assertTrue("a new mtid", ctx.mtid != 0);
		ctx.sql_count = 3;
		ctx.sql_time = 7;
		ctx.rs_count = 2;
		// The wrapper's cause is what ctx.exception is expected to hold, and the error also makes
		// the transaction frustrated in the apdex counts.
		TxTrace.endTx(ctx, new InvocationTargetException(new IllegalStateException("x")));
		assertTrue(ctx.closed);
		assertNull(TraceContextManager.getLocalContext());
		assertNull(TraceContextManager.getContext(txid));
		assertTrue("unwrapped", ctx.exception instanceof IllegalStateException);
		TransactionRec rec = stat("/tx/start-end");
		assertEquals(1, rec.count);
		assertEquals(1, rec.error);
		assertEquals(3, rec.sql_count);
		assertEquals(7, rec.sql_time);
		assertEquals(2, rec.sql_fetch);
		assertEquals("an error is frustrated", 0, rec.apdex_satisfied + rec.apdex_tolerated);
		// A second endTx on a closed context must not count the transaction again.
		TxTrace.endTx(ctx, null);
		assertEquals("ended once", 1, rec.count);

		ctx = TxTrace.startTx("/tx/child");
		// Any parent makes the context a child, which the test expects to end without statistics.
		ctx.parent = new TraceContext();
		TxTrace.endTx(ctx, null);
		assertEquals("a child goes to the collector without statistics", 0, stat("/tx/child").count);
		assertNull(TraceContextManager.getLocalContext());
	}

	@Test
	public void httpCallEndedOnAnotherThread() throws Exception {
		TraceContext ctx = TxTrace.startTx("/tx/httpc");
		HttpCallSpec call = new HttpCallSpec();
		call.url = ""; // an endpoint with an empty path
		call.host = "localhost";
		call.stepId = 9;
		final HttpcContext h = TxHttpC.startHttpCall(call);
		assertEquals(2, ctx.getActiveStatus());
		assertSame(h, TraceContextManager.currentHttpc());
		// The inner call replaces the thread's current call until it ends, then the outer one is
		// current again.
		HttpcContext inner = TxHttpC.startHttpCall(new HttpCallSpec());
		assertSame(inner, TraceContextManager.currentHttpc());
		TxHttpC.endHttpCall(inner, 200, null, null);
		assertSame("restored on its thread", h, TraceContextManager.currentHttpc());
		// Starts non-null so that assertNull proves startHttpCall returned null on a thread
		// without a transaction.
		final Object[] other = { "" };
		Thread t = new Thread() {
			public void run() {
				other[0] = TxHttpC.startHttpCall(new HttpCallSpec());
				// Ends the outer call from a thread other than the one that started it; the
				// timeout is wrapped in an ExecutionException.
				TxHttpC.endHttpCall(h, 0, null, new ExecutionException(new SocketTimeoutException("read")));
			}
		};
		t.start();
		t.join();
		assertNull("no transaction on that thread", other[0]);
		// Both calls made on the transaction's thread are counted, and no call stays active.
		assertEquals(0, ctx.active_httpc_hash);
		assertEquals(2, ctx.httpc_count);
		// steps[1] is the outer call's HTTP-CALL step carrying stepId 9; steps[2] holds the
		// unwrapped timeout text.
		Step[] steps = ctx.profile.getSteps();
		MessageStepX x = (MessageStepX) steps[1];
		assertEquals("HTTP-CALL", x.title);
		assertEquals(9, ((DecimalValue) x.attr.get("stepId")).value);
		assertTrue(((MessageStep) steps[2]).desc.startsWith("java.net.SocketTimeoutException: read"));
		assertEquals(2, steps[2].index);
		TxTrace.endTx(ctx, null);
		// The context's httpc_count reaches the service statistics only when the transaction ends.
		assertEquals(2, stat("/tx/httpc").httpc_count);
	}
}
