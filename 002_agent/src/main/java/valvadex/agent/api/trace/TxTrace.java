package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

/**
 * Starts and ends transactions.
 */
public class TxTrace {
	/** the errorLevel of a transaction that ended in an exception; this level or more counts as an error */
	public static final int ERROR_LEVEL = 20;

	/** Starts a transaction for the service on this thread. */
	public static TraceContext startTx(String service) {
		TraceContext ctx = new TraceContext(1);
		ctx.txid = KeyGen.next();
		ctx.thread = Thread.currentThread();
		ctx.threadId = ctx.thread.getId();
		ctx.service_name = service;
		ctx.service_hash = HashUtil.hash(service);
		DataTextAgent.SERVICE.add(ctx.service_hash, service);
		ctx.start_time = DateUtil.nanoToMillis();
		ctx.startResourceBaseline();
		if (ConfMTrace.mtid_mtrace_enabled)
			ctx.mtid = KeyGen.next();
		TraceContextManager.start(ctx);
		return ctx;
	}

	/**
	 * Ends the transaction: its record and profile go to {@link DataProfileAgent}, then the
	 * context leaves its thread and is closed.
	 */
	public static void endTx(TraceContext ctx, Throwable thr) {
		if (TraceContext.isNullOrClosed(ctx))
			return;
		try {
			ctx.elapsed = ctx.getElapsedTime();
			ctx.endTime = System.currentTimeMillis();
			ctx.handleEndTxErrorStack(thr);
			ProfilePack pack = profilePack(ctx);
			TxRecord tx = pack.transaction;
			if (ctx.exception != null) {
				String name = ctx.exception.getClass().getName();
				tx.error = HashUtil.hash(name);
				DataTextAgent.ERROR.add(tx.error, name);
				tx.errorLevel = ERROR_LEVEL;
			}
			// 2 satisfied, 1 tolerated, 0 frustrated (an error counts as frustrated)
			int at = ConfStat.stat_apdex_time;
			tx.apdex = tx.errorLevel >= ERROR_LEVEL ? 0 : tx.elapsed <= at ? 2 : tx.elapsed <= 4 * at ? 1 : 0;
			// thread resources are measured only on the thread that took the baseline
			if (ctx.thread == Thread.currentThread()) {
				if (ctx.cpu_sampled)
					tx.cpuTime = (SysJMX.getCurrentThreadCPU() - ctx.start_cpu) / 1000000L;
				if (ctx.malloc_sampled)
					tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
			}
			if (ctx.parent != null)
				DataProfileAgent.sendChildProfile(ctx, pack, false);
			else
				DataProfileAgent.sendProfile(ctx, pack, false);
		} catch (Throwable t) {
			Logger.println("TxTrace", 10, t);
		} finally {
			TraceContextManager.end(ctx.txid);
			ctx.reset();
		}
	}

	/** A profile pack whose record holds what the context holds now. */
	public static ProfilePack profilePack(TraceContext ctx) {
		TxRecord tx = new TxRecord();
		tx.txid = ctx.txid;
		tx.service = ctx.service_hash;
		tx.endTime = ctx.endTime;
		tx.elapsed = ctx.elapsed;
		tx.mtid = ctx.mtid;
		tx.mdepth = ctx.mdepth;
		tx.mcaller_txid = ctx.mcaller_txid;
		tx.mcaller_pcode = ctx.mcaller_pcode;
		tx.mcaller_okind = ctx.mcaller_okind;
		tx.mcaller_oid = ctx.mcaller_oid;
		tx.mcaller_stepId = ctx.mcaller_stepId;
		tx.sqlCount = ctx.sql_count;
		tx.sqlTime = ctx.sql_time;
		tx.sqlFetchCount = ctx.rs_count;
		tx.sqlFetchTime = (int) ctx.rs_time;
		tx.httpcCount = ctx.httpc_count;
		tx.httpcTime = ctx.httpc_time;
		tx.appctx = ctx.appctx;
		tx.fields = ctx.fields;
		ProfilePack pack = new ProfilePack();
		pack.transaction = tx;
		pack.child = ctx.parent != null;
		return pack;
	}
}
