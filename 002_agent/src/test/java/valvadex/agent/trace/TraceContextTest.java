/*
 * Two unit tests on TraceContext. One passes a caller's outgoing header values into a fresh callee
 * and checks the multi-transaction fields it parses, custom trace ids and the traceparent text.
 * The other feeds several error hooks and expects a single error stack step and the first
 * exception kept.
 */
package valvadex.agent.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

/** The multi-transaction headers a context writes and parses, and its error stack rules. */
public class TraceContextTest {

	@Test
	public void linkHeadersRoundTrip() {
		Configure.PCODE = 77;
		TraceContext caller = new TraceContext(1);
		caller.txid = -123456789L;
		caller.mtid = 987654321L;
		caller.mdepth = 2;
		caller.service_hash = 42;

		TraceContext callee = new TraceContext(1);
		// The callee takes the caller's mtid, its mdepth plus one (2 to 3), its txid, step id 9,
		// PCODE 77 and service hash 42.
		callee.x_wtap_mst(caller.transferMTID_CALLERTX(9));
		callee.x_wtap_po(caller.x_wtap_po());
		callee.x_wtap_sp1(caller.x_wtap_sp1());
		assertEquals(caller.mtid, callee.mtid);
		assertEquals(3, callee.mdepth);
		assertEquals(caller.txid, callee.mcaller_txid);
		assertEquals(9, callee.mcaller_stepId);
		assertEquals(77, callee.mcaller_pcode);
		assertEquals(42, callee.mcaller_url_hash);

		// a malformed header leaves the fields unchanged
		callee.x_wtap_po("no-commas");
		assertEquals(77, callee.mcaller_pcode);

		// Numeric text becomes the mtid itself; any other text is hashed to 64 bits.
		callee.customTrace("12345");
		assertEquals(12345, callee.mtid);
		callee.customTrace("order-7");
		assertEquals(HashUtil.hash64("order-7"), callee.mtid);

		callee.mtid = 0x1a;
		// The mtid 0x1a is padded to 32 hex digits and step 5 to 16, between the 00 and 01 fields.
		assertEquals("00-0000000000000000000000000000001a-0000000000000005-01", callee.trasferMTID_TRACEPARENT(5));
	}

	@Test
	public void oneErrorStackAndTheFirstExceptionKept() {
		TraceContext ctx = new TraceContext(1);
		IllegalStateException first = new IllegalStateException("first");
		ctx.handleSqlErrorStack(first);
		ctx.handleHttpcErrorStack(new RuntimeException("second"));
		ctx.handleMethodErrorStack(first);
		// The fourth hook leaves ctx.exception as the first one stored.
		ctx.handleEndTxErrorStack(new java.lang.reflect.UndeclaredThrowableException(new Error("end")));

		Step[] steps = ctx.profile.getSteps();
		assertEquals(1, steps.length);
		assertEquals(HashUtil.hash("Error Stack"), ((MessageStep) steps[0]).hash);
		assertEquals(0, steps[0].index);
		assertSame(first, ctx.exception);
	}
}
