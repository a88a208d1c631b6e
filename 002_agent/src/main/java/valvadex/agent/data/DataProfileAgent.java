/*
 * Folds each finished transaction into per-dimension statistics (remote IP, IP with service, HTTP
 * status, user agent, login, host, referer, multi-trace caller and per-service totals), then
 * decides whether its profile is kept and hands it to the compression thread or directly to the
 * sender. Configuration flags are read on every call and gate each stage. sendProfile runs the
 * whole path, while sendChildProfile runs only the final send stage. The stat singletons and
 * last_reject are shared by all callers.
 */
package valvadex.agent.data;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.stat.StatRemoteIPURL;
import valvadex.agent.stat.StatRemoteIp;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.stat.StatTranxDomain;
import valvadex.agent.stat.StatTranxLogin;
import valvadex.agent.stat.StatTranxMtCaller;
import valvadex.agent.stat.StatTranxReferer;
import valvadex.agent.stat.StatTranxStatus;
import valvadex.agent.stat.StatUserAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceFile;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

public class DataProfileAgent {
	/**
	 * Millisecond time of the last rejected profile that was let through, so rejected profiles
	 * pass at most once per second across all callers.
	 */
	private static long last_reject = 0;
	/**
	 * Computed once so isHttpHeaderStep compares an int hash instead of hashing per step.
	 */
	private static final int HTTP_HEADERS_HASH = HashUtil.hash("HTTP-HEADERS");

	private static StatUserAgent statUserAgent = StatUserAgent.getInstance();
	private static StatRemoteIp statRemoteIp = StatRemoteIp.getInstance();
	private static StatTranx statTranx = StatTranx.getInstance();
	private static StatTranxLogin statTranxLogin = StatTranxLogin.getInstance();
	private static StatTranxDomain statTranxDomain = StatTranxDomain.getInstance();
	private static StatTranxReferer statTranxReferer = StatTranxReferer.getInstance();
	private static StatTranxMtCaller statTranxMtCaller = StatTranxMtCaller.getInstance();
	private static StatRemoteIPURL statRemoteIpURL = StatRemoteIPURL.getInstance();
	private static StatTranxStatus statTranxStatus = StatTranxStatus.getInstance();

	public static void sendProfile(TraceContext ctx, ProfilePack profile, boolean rejected) {
		TxRecord tx = profile.transaction;
		TransactionRec stat;
		if (ConfStat.stat_ip_enabled) {
			statRemoteIp.incRemoteIp(ctx.remoteIp);
		}

		// A remote IP of 0 is treated as absent; in each TimeCount block, a null from getService
		// means the sample is not counted.
		if (ConfStat.stat_ipurl_enabled && ctx.remoteIp != 0) {
			TimeCount tc = statRemoteIpURL.getService(ctx.remoteIp, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				// A transaction counts as an error when its errorLevel is at or above
				// TxTrace.ERROR_LEVEL, the same test used by every counter below.
				if (tx.errorLevel >= TxTrace.ERROR_LEVEL)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}

		if (ConfStat.stat_status_url_enabled && ctx.status != 0) {
			TimeCount tc = statTranxStatus.getService(ctx.status, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= TxTrace.ERROR_LEVEL)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}

		if (ConfStat.stat_useragent_enabled) {
			statUserAgent.incUserAgent(ctx.userAgent);
		}

		if (ctx.login != null) {
			// The login is stored on the record as a hash, and the hash-to-text pair is registered
			// with DataTextAgent.LOGIN.
			tx.login = HashUtil.hash(ctx.login);
			DataTextAgent.LOGIN.add(tx.login, ctx.login);
			if (ConfStat.stat_login_enabled) {
				TimeCount tc = statTranxLogin.getService(tx.login, ctx.service_hash);
				if (tc != null) {
					tc.count++;
					if (tx.errorLevel >= TxTrace.ERROR_LEVEL)
						tc.error++;
					tc.time += tx.elapsed;
				}
			}
		}

		if (ConfStat.stat_domain_enabled && ctx.http_host_hash != 0) {
			TimeCount tc = statTranxDomain.getService(ctx.http_host_hash, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= TxTrace.ERROR_LEVEL)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}

		if (ConfStat.stat_referer_enabled && ctx.referer != 0) {
			TimeCount tc = statTranxReferer.getService(ctx.referer, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= TxTrace.ERROR_LEVEL)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}

		if (ConfOpenMx.openmx_tx_status_enabled) {
			OpenMxEng.countTxByStatus(tx);
		}

		// The configured spec hash is copied onto every record, but its text is registered only
		// when the hash is nonzero.
		tx.mthis_spec = ConfMTrace.mtrace_spec_hash;
		if (tx.mthis_spec != 0)
			DataTextAgent.MTRACE_SPEC.add(tx.mthis_spec, ConfMTrace.mtrace_spec);
		if (ctx.mcaller_spec != null && ctx.mcaller_spec.length() > 0) {
			tx.mcaller_spec = HashUtil.hash(ctx.mcaller_spec);
			DataTextAgent.MTRACE_SPEC.add(tx.mcaller_spec, ctx.mcaller_spec);
		}
		if (ConfMTrace.stat_mtrace_enabled) {
			if (ctx.mcaller_pcode != 0) {
				StatTranxMtCaller.KEY key = new StatTranxMtCaller.KEY();
				key.caller_pcode = ctx.mcaller_pcode;
				key.caller_okind = ctx.mcaller_okind;
				key.caller_spec = tx.mcaller_spec;
				// The chained assignment also stores the caller URL hash on the transaction
				// record.
				key.caller_url = tx.mcaller_url = ctx.mcaller_url_hash;
				key.url = ctx.service_hash;
				TimeCount tc = statTranxMtCaller.getService(key);
				if (tc != null) {
					tc.count++;
					if (tx.errorLevel >= TxTrace.ERROR_LEVEL)
						tc.error++;
					tc.time += tx.elapsed;
				}
			}
		}
		stat = statTranx.getService(tx.service);
		if (stat != null) {
			stat.count++;
			if (tx.errorLevel >= TxTrace.ERROR_LEVEL)
				stat.error++;
			stat.time_sum += tx.elapsed;
			if (tx.elapsed > stat.time_max)
				stat.time_max = tx.elapsed;
			// Codes 1 and 2 are tolerated and satisfied; any other value is counted in neither.
			switch (tx.apdex) {
			case 1:
				stat.apdex_tolerated++;
				break;
			case 2:
				stat.apdex_satisfied++;
				break;
			}

			// A time_min of 0 means unset, so the first sample always replaces it; for example, 0
			// then 35 gives 35, then 20 gives 20.
			if (stat.time_min == 0 || tx.elapsed < stat.time_min)
				stat.time_min = tx.elapsed;
			// Casting before multiplying keeps large values exact: 50000 squared is 2.5 billion,
			// which would overflow an int.
			stat.time_sqr_sum += (long) tx.elapsed * tx.elapsed;

			stat.sql_count += tx.sqlCount;
			stat.sql_time += tx.sqlTime;
			stat.sql_fetch += tx.sqlFetchCount;
			stat.sql_fetch_time += tx.sqlFetchTime;
			stat.httpc_count += tx.httpcCount;
			stat.httpc_time += tx.httpcTime;

			stat.malloc_sum += tx.malloc;
			stat.cpu_sum += tx.cpuTime;

			// Statistics are already counted at this point; returning drops only the profile.
			if (!ctx.addMeterServiceEnabled) {
				stat.drop_profile++;
				return;
			}

			if (rejected) {
				// Example: with last_reject 4500, a call at 5000 is skipped, while a call at 5600
				// is sent and sets last_reject to 5600.
				long now = System.currentTimeMillis();
				if (now < last_reject + 1000)
					return; // skip
				last_reject = now;
			} else {
				boolean dropProfile = false;
				// The basetime rule applies only after a profile of this service has been kept.
				// With trace_basetime 1000 and mtrace_basetime 200, a 300 ms multi-trace
				// transaction is kept, but one without an mtid is dropped.
				if (stat.profiled) {
					if (tx.elapsed < ConfTrace.trace_basetime) {
						if (ctx.mtid == 0 || tx.elapsed < ConfMTrace.mtrace_basetime) {
							dropProfile = true;
						}
					}
				}
				if (ConfTrace.trace_service_background_error_only_enabled && ctx.isBackground) {
					dropProfile = true;
				}

				if (!ConfTrace.trace_background_empty_profile_enabled && ctx.isBackground && !ctx.profile.hasStep()) {
					dropProfile = true;
				}
				if (dropProfile) {
					// Errors override every drop reason when trace_concern_error_enabled is set.
					if (!(ConfTrace.trace_concern_error_enabled && tx.errorLevel >= TxTrace.ERROR_LEVEL)) {
						stat.drop_profile++;
						return;
					}
				}
			}
			stat.profiled = true;
			stat.appctx = tx.appctx;
		}

		// Reached when stat is null or the profile was kept; profiles dropped above never reach
		// blocking detection.
		if (ConfThrottle.blocking_detect_enabled && tx.elapsed >= ConfThrottle.blocking_detect_time) {
			BlockingDetect.getInstance().add(ctx.service_hash, ctx.service_name, tx.endTime, tx.elapsed);
		}

		// With sending disabled, statistics and blocking detection still happen.
		if (!ConfTrace.trace_send_enabled) {
			return;
		}

		TraceFile.endTransaction(ctx, tx.elapsed);

		Step[] steps = ctx.profile.getSteps();
		// A profile whose only step is the HTTP-HEADERS message is sent with no steps, unless
		// header-only tracing is enabled.
		if (!ConfTrace.trace_header_only_enabled && isSingleHttpHeaderProfile(steps)) {
			steps = new Step[0];
		}
		// Failures while packing or queueing are logged and swallowed so that the transaction's
		// own thread is not disturbed.
		try {
			tx.step_split_count = ctx.profile.getSplitCount();
			tx.active = ctx.profileActive > 0;
			profile.setProfile(steps);
			if (ConfTrace.trace_zip_enabled) {
				ZipProfileThread.getInstance().add(profile);
			} else {
				DataPackSender.send(profile);
			}
		} catch (Throwable t) {
			Logger.println("TxTrace", 10, t.toString());
		}
	}

	private static boolean isSingleHttpHeaderProfile(Step[] steps) {
		// Only an array of exactly one step qualifies; null, empty or longer arrays return false.
		if (steps == null || steps.length != 1)
			return false;
		return isHttpHeaderStep(steps[0]);
	}

	private static boolean isHttpHeaderStep(Step step) {
		if (step == null)
			return false;
		// MessageStep is matched by its precomputed hash, and MessageStepX by comparing its title
		// text.
		if (step instanceof MessageStep) {
			MessageStep ms = (MessageStep) step;
			return ms.hash == HTTP_HEADERS_HASH;
		}
		if (step instanceof MessageStepX) {
			MessageStepX ms = (MessageStepX) step;
			return "HTTP-HEADERS".equals(ms.title);
		}
		return false;
	}

	/**
	 * Skips all statistics, throttling and drop rules, and runs only the end-of-transaction file
	 * trace and the send stage shared with sendProfile.
	 */
	public static void sendChildProfile(TraceContext ctx, ProfilePack profile, boolean rejected) {
		TxRecord tx = profile.transaction;
		if (!ConfTrace.trace_send_enabled) {
			return;
		}

		TraceFile.endTransaction(ctx, tx.elapsed);

		Step[] steps = ctx.profile.getSteps();
		if (!ConfTrace.trace_header_only_enabled && isSingleHttpHeaderProfile(steps)) {
			steps = new Step[0];
		}
		try {
			tx.step_split_count = ctx.profile.getSplitCount();
			tx.active = ctx.profileActive > 0;
			profile.setProfile(steps);
			if (ConfTrace.trace_zip_enabled) {
				ZipProfileThread.getInstance().add(profile);
			} else {
				DataPackSender.send(profile);
			}
		} catch (Throwable t) {
			Logger.println("TxTrace", 10, t.toString());
		}
	}
}
