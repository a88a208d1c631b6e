/*
 * Drives DataProfileAgent.sendProfile with hand-built profile packs. Through StatTranx and
 * StatTranxStatus it checks which profiles are kept or dropped and how the transaction fields fold
 * into per-service statistics. setUp gives each test a fresh service number and resets the trace
 * thresholds, so counts never mix between tests. tx builds a pack together with a new context, and
 * send passes both to the agent.
 */
package valvadex.agent.data;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.stat.StatTranxStatus;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStep;

public class DataProfileAgentTest {
	/**
	 * Static, so it keeps counting across the fresh instance JUnit makes for each test; the
	 * starting value only has to differ from other services.
	 */
	private static int nextService = 0x5a000;
	private int service;
	private TraceContext ctx;

	@Before
	public void setUp() {
		service = nextService++;
		// The tests expect a profile under 100 to be dropped once its service is profiled, and a
		// multi-trace under 50.
		ConfTrace.trace_basetime = 100;
		ConfMTrace.mtrace_basetime = 50;
		ConfTrace.trace_service_background_error_only_enabled = false;
		ConfTrace.trace_background_empty_profile_enabled = false;
		ConfTrace.trace_concern_error_enabled = false;
	}

	/** A transaction of this test's service, ready to send but for changes to ctx. */
	private ProfilePack tx(int elapsed, int errorLevel) {
		// ctx is replaced on every call, so any change to it must come after tx and before send.
		ctx = new TraceContext(1);
		ctx.service_hash = service;
		ProfilePack p = new ProfilePack();
		p.transaction = new TxRecord();
		p.transaction.service = service;
		p.transaction.elapsed = elapsed;
		p.transaction.errorLevel = errorLevel;
		return p;
	}

	private TransactionRec send(ProfilePack p, boolean rejected) {
		DataProfileAgent.sendProfile(ctx, p, rejected);
		return StatTranx.getInstance().getService(service);
	}

	@Test
	public void fastTransactionsAreDroppedOnceServiceIsProfiled() {
		TransactionRec rec = send(tx(10, 0), false);
		assertTrue("the first one is kept however fast", rec.profiled);
		assertEquals(0, rec.drop_profile);
		send(tx(10, 0), false);
		assertEquals(1, rec.drop_profile);
		send(tx(100, 0), false);
		assertEquals("trace_basetime reached", 1, rec.drop_profile);

		// A non-zero mtid marks a multi-trace, judged against 50 instead of 100: 60 is kept, 40 is
		// dropped.
		ProfilePack p = tx(60, 0);
		ctx.mtid = 7;
		send(p, false);
		assertEquals("multi-trace at mtrace_basetime is kept", 1, rec.drop_profile);
		p = tx(40, 0);
		ctx.mtid = 7;
		send(p, false);
		assertEquals(2, rec.drop_profile);

		// With concern-error on, errorLevel 20 keeps a fast profile, but 10 is still dropped.
		ConfTrace.trace_concern_error_enabled = true;
		send(tx(10, 20), false);
		assertEquals("an error overrides the drop", 2, rec.drop_profile);
		send(tx(10, 10), false);
		assertEquals(3, rec.drop_profile);
	}

	@Test
	public void backgroundRules() {
		ProfilePack p = tx(500, 0);
		// A background transaction with no steps is dropped, while adding one step at 303 keeps
		// it.
		ctx.isBackground = true;
		TransactionRec rec = send(p, false);
		assertEquals("empty background profile", 1, rec.drop_profile);
		assertFalse(rec.profiled);

		p = tx(500, 0);
		ctx.isBackground = true;
		ctx.profile.add(new MessageStep());
		send(p, false);
		assertTrue(rec.profiled);

		ConfTrace.trace_service_background_error_only_enabled = true;
		ConfTrace.trace_concern_error_enabled = true;
		p = tx(500, 0);
		ctx.isBackground = true;
		ctx.profile.add(new MessageStep());
		send(p, false);
		assertEquals("error only", 2, rec.drop_profile);
		p = tx(500, 20);
		ctx.isBackground = true;
		send(p, false);
		assertEquals(2, rec.drop_profile);

		p = tx(500, 20);
		// Every send in this test is counted, dropped or kept: the sends at 297, 304, 312, 316 and
		// 321 make 5.
		ctx.addMeterServiceEnabled = false;
		send(p, false);
		assertEquals("no meter: dropped whatever else", 3, rec.drop_profile);
		assertEquals("but counted", 5, rec.count);
	}

	@Test
	public void rejectedPassOnceASecond() {
		// A rejected profile passes for a fresh service, but one sent right after, even for
		// another service, is skipped without counting as a drop.
		assertTrue(send(tx(10, 0), true).profiled);
		service = nextService++;
		assertFalse(send(tx(10, 0), true).profiled);
		assertEquals("skipped, not counted as a drop", 0, StatTranx.getInstance().getService(service).drop_profile);
	}

	@Test
	public void statisticsFold() {
		ConfStat.stat_status_url_enabled = true;
		// Worked numbers: elapsed 100+300+50 = 450, max 300, min 50, squares 10000+90000+2500.
		// Error levels 10, 20 and 10 give one error. Apdex 2, 1 and 0 give one satisfied and one
		// tolerated. SQL 3×2 = 6 and 3×5 = 15.
		int[] elapsed = { 100, 300, 50 };
		for (int i = 0; i < 3; i++) {
			ProfilePack p = tx(elapsed[i], i == 1 ? 20 : 10);
			p.transaction.apdex = 2 - i;
			p.transaction.sqlCount = 2;
			p.transaction.sqlTime = 5;
			p.transaction.httpcCount = 1;
			// With stat_status_url_enabled, status 200 also feeds StatTranxStatus, keyed by status
			// and service.
			ctx.status = 200;
			send(p, false);
		}
		TransactionRec rec = StatTranx.getInstance().getService(service);
		assertEquals(3, rec.count);
		assertEquals("only errorLevel >= 20", 1, rec.error);
		assertEquals(450, rec.time_sum);
		assertEquals(300, rec.time_max);
		assertEquals(50, rec.time_min);
		assertEquals(100 * 100 + 300 * 300 + 50 * 50, rec.time_sqr_sum);
		assertEquals(1, rec.apdex_satisfied);
		assertEquals(1, rec.apdex_tolerated);
		assertEquals(6, rec.sql_count);
		assertEquals(15, rec.sql_time);
		assertEquals(3, rec.httpc_count);
		TimeCount tc = StatTranxStatus.getInstance().getService(200, service);
		assertEquals(3, tc.count);
		assertEquals(1, tc.error);
		assertEquals(450, tc.time);
	}
}
