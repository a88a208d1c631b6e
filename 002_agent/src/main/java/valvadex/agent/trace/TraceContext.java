package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Configure;
import valvadex.agent.Ref;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.body.BodyBuffer;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.PKOID;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.IntKeyMap;
import valvadex.util.KeyGen;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

/**
 * Callers read and write the fields directly; only the atomic fields and the static step-id
 * counter are guarded for cross-thread use.
 */
public class TraceContext {
	public boolean isStaticContents;
	public boolean closed = false;
	public boolean skipThreadLocal = false;

	public long mtid;
	public int mdepth;

	public String custid;

	public String mcallerTraceparentValue;
	public long mcaller_txid;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public String mcaller_spec;
	public int mcaller_url_hash;
	public long mcaller_stepId;
	public String mcaller_traceparent_spanId;

	public Thread thread;
	public long threadId;

	/** unique transaction id */
	public long txid;
	public long tx_threading_id;

	/** profile collector */
	public IProfileCollector profile;

	public long start_cpu;
	public long start_cpu2;
	public long start_malloc;
	public long start_malloc2;
	public long start_time;

	public boolean cpu_sampled;
	public boolean malloc_sampled;

	public int parentOffsetTime;

	/** transaction info */

	public int status;
	public int containerStatus;

	public int service_hash;
	public boolean serviceNew;
	public String service_name;
	public String origin_url;
	public int remoteIp;
	public String remoteAddr;
	public boolean remoteAddrIPv6;
	public StringBuffer http_url;
	public String http_method;
	public String http_query;
	public String http_content_type;
	public String http_host;
	public int http_host_hash;
	public int sql_count;
	public int sql_time;
	public int method_count;
	public int method_time;
	public int dbc_time;
	public int executed_dbc;
	public int executed_sqlhash;
	public SqlStepX sql;
	public String sqlText;
	public int httpc_count;
	public int httpc_time;
	public String httpc_url;
	public int httpc_stime; // ms
	public int active_httpc_hash;
	public String httpc_host;
	public long httpc_stepId;
	public int httpc_host_hash;
	public int httpc_port;
	
	public boolean is_llm_call;
	public String llm_api_url;

	// transaction cause wclient id
	public long wclientId;
	public int userAgent;
	public String userAgentString;
	public int referer;
	public String refererString;
	public String login;
	public int customLeak;
	public boolean debug_sql_call;
	public int profileActive;
	
	public int jdbc_update_record;
	public int jdbc_identity;
	public IntKeyMap<StackTraceElement[]> unclosedConnMap;
	public IntKeyMap<StackTraceElement[]> unclosedStmtMap;
	public int rs_count;
	public long rs_time;
	public boolean db_opening;
	public MapValue fields;

	public Throwable exception;
	public boolean mtid_build_checked;
	public TraceContext parent;

	private String transfer_info = null;

	public int recursive_exec;
	public boolean recursive_alerted;
	
	public boolean is_async_ctx;
	public boolean socket_connecting;
	public boolean thread_auto_killed;
	public int currentElapsed;
	public MethodStepX childStartStep;

	/**
	 * Copied from the static configuration when the context is constructed, so a context keeps the
	 * thresholds that were in force at its creation.
	 */
	public int trace_active_transaction_yellow_time = conf.trace_active_transaction_yellow_time;
	public int trace_active_transaction_red_time = conf.trace_active_transaction_red_time;
	public ErrorArg error;
	public boolean hasErrorStack;
	
	public long endTime;
	public int elapsed;
	
	public HttpLog reqlog;
	public boolean disable_file_trace;
	public FileStepTable fileSteps;
	
	public String httpc_update_name;
	
	private boolean isScheduled = false;
	
	public boolean isBackground = false;
	
	public boolean deferredRegistration = false;
	public long deferredLinkParentTxid;
	
	public boolean addActiveTxListEnabled = true;
	public boolean addActiveTxCounterEnabled = true;
	public boolean addMeterServiceEnabled = true;
	
	public Object option;

	/**
	 * Builds a context with the fake collector (kind 0) and txid -1, which is the value isFake()
	 * tests for.
	 */
	public static TraceContext sampling() {
		TraceContext ctx = new TraceContext(0);
		ctx.txid = -1;
		return ctx;
	}

	public BodyBuffer requestBodyBuffer;
	public BodyBuffer responseBodyBuffer;
	public boolean responseOutputWrapped;
	/**
	 * Atomics because async handlers on other threads update these while the owning thread may
	 * still read them.
	 */
	public AtomicInteger asyncCount = new AtomicInteger(0);
	public AtomicBoolean isSuspended = new AtomicBoolean(false);
	public AtomicBoolean isPreHandled = new AtomicBoolean(false);

	/**
	 * Caches the "mtid,depth,txid" prefix on first use; later changes to mtid, mdepth or txid are
	 * not reflected in transferred headers.
	 */
	private String tmpTransferMst;

	public TraceContext() {
	}

	/**
	 * Checks in priority order, so an in-flight SQL statement wins: with sql set and
	 * active_httpc_hash nonzero, the result is 1, not 2.
	 */
	public byte getActiveStatus() {
		if (sql != null) {
			return 1;
		} else if (active_httpc_hash != 0) {
			return 2;
		} else if (db_opening) {
			return 3;
		} else if (socket_connecting) {
			return 4;
		} else {
			return 0;
		}
	}

	/**
	 * Creates the map lazily on the first write, so contexts without extra fields allocate
	 * nothing.
	 */
	public void setExtraField(String key, Value value) {
		if (fields == null) {
			fields = new MapValue();
		}
		fields.put(key, value);
	}

	/**
	 * Returns null rather than allocating when no field was ever set.
	 */
	public Value getExtraField(String key) {
		if (fields == null) {
			return null;
		}
		return fields.get(key);
	}

	public MapValue extraFields() {
		if (fields == null) {
			fields = new MapValue();
		}
		return fields;
	}
	
	public boolean jdbc_stmt_loading_sid;
	public SID sid;
	public int dbc_hash;
	public long rs_async_stime;
	public SqlStepX rs_async_sql;
	
	public boolean async_forward;
	
	public boolean stat_enabled = true;

	public SqlParameter sqlParam ;
	public String appctx;
	
	public int reactor_exec_count;
	public Request request;
	public Response response;
	
	// 0: fake, 1: normal, 2: circular, 3: large, 4: split tx
	public TraceContext(int kind) {
		switch (kind) {
		case 0:
			this.profile = FakeCollector.instance;
			break;
		case 1:
			this.profile = new ProfileNormalCollector();
			break;
		case 2:
			this.profile = new ProfileCircularCollector();
			break;
		case 3:
			this.profile = new ProfileLargeCollector(this);
			break;
		case 4:
			this.profile = new ProfileSplitTxCollector(this);
			break;
		default:
			this.profile = new ProfileNormalCollector();
		}
	}

	/** MTRACE */
	// client mode
	public void customTrace(String id) {
		// A null or empty id leaves custid and mtid untouched. A numeric id is used as-is ("12345"
		// gives mtid 12345); any other id is hashed, over its bytes with the old hash when
		// custid_v1_enabled.
		if (id == null || id.length() <= 0)
			return;

		/** 클라이언트 id 정보 */
		this.custid = id;

		try {
			this.mtid = Long.parseLong(id);
		} catch (NumberFormatException e) {
			if (ConfTrace.custid_v1_enabled) {
				this.mtid = HashUtil.oldHash64(id.getBytes());
			} else {
				this.mtid = HashUtil.hash64(id);
			}
		}
		this.mtid_build_checked = true;
	}

	/**
	 * Same result as customTrace for a numeric id, without parsing or hashing.
	 */
	public void customTraceLong(long id) {
		this.custid = Long.toString(id);
		this.mtid = id;
		this.mtid_build_checked = true;
	}

	/**
	 * Milliseconds since start_time, truncated to int; it is only meaningful after a
	 * resetStartTime call has set start_time.
	 */
	public int getElapsedTime() {
		return (int) (DateUtil.nanoToMillis() - start_time);
	}

	public void resetStartTime() {
		start_time = DateUtil.nanoToMillis();
	}

	/**
	 * Stores the caller-supplied offset alongside the new start, e.g. for a child context started
	 * partway into its parent.
	 */
	public void resetStartTime(int parentOffsetTime) {
		this.parentOffsetTime = parentOffsetTime;
		this.start_time = DateUtil.nanoToMillis();
	}

	public int getElapsedTime(long time) {
		return (int) (time - start_time);
	}

	/**
	 * Shared by every context; holds this agent's "pcode,okind,oid" string once built.
	 */
	private static String transfer_poid;

	/**
	 * Sends mdepth + 1 so the receiving side sits one level deeper: with mdepth 2, the middle
	 * field is "3".
	 */
	public String transferMTID_CALLERTX() {
		if (tmpTransferMst == null) {
			StringBuilder sb = new StringBuilder(50);
			/**
			 * mtid,depth,this.txid
			 */
			sb.append(Hexa32.toString32(this.mtid));
			sb.append(",");
			sb.append((mdepth + 1));
			sb.append(",");
			sb.append(Hexa32.toString32(this.txid));
			tmpTransferMst = sb.toString();
		}
		return tmpTransferMst;
	}
	
	/**
	 * Returns null when there is neither a caller traceparent value nor a nonzero mtid. An
	 * inherited value goes into the trace-id slot unchanged; otherwise mtid is left-padded to 32
	 * hex digits. Example: mtid 0x1a and stepid 5 give
	 * "00-0000000000000000000000000000001a-0000000000000005-01".
	 */
	public String trasferMTID_TRACEPARENT(long stepid) {
		// traceparent 생성 - W3C Trace Context 형식
		// 형식: 00-{trace-id}-{span-id}-{trace-flags}
		// -01은 traceFlags이고 sampled 정보임.
		String traceparent = null;
		if (this.mcallerTraceparentValue != null && this.mcallerTraceparentValue.length() > 0) {
			// span-id 자리에 tcp step의 stepid 전달
			traceparent = String.format("00-%s-%016x-01", this.mcallerTraceparentValue, stepid);
		} else if (this.mtid != 0) {
			// span-id 자리에 tcp step의 stepid 전달
			traceparent = String.format("00-0000000000000000%016x-%016x-01", this.mtid, stepid);
		}
		return traceparent;
	}


	/**
	 * Shares the tmpTransferMst cache with the no-argument form and always appends the step id as
	 * a fourth field, so the result is "mtid,depth,txid,stepid".
	 */
	public String transferMTID_CALLERTX(long stepid) {
		 StringBuilder sb = new StringBuilder(50);
		 if(tmpTransferMst == null) {
				/**
				 * mtid,depth,this.txid,stepid
				 */
            sb.append(Hexa32.toString32(this.mtid));
            sb.append(",");
            sb.append((mdepth +1));
            sb.append(",");
            sb.append(Hexa32.toString32(this.txid));
            tmpTransferMst = sb.toString();				
		 }else {
			 sb.append(tmpTransferMst);
		 }
		 // 서버 간 연결에서는 stepid를 추가로 전송한다.
		 sb.append(",").append(Hexa32.toString32(stepid));
		 return sb.toString();
	 }
	
	/**
	 * transfer_info is shared with transferSPEC_URL1, so whichever of the two runs first fixes the
	 * string both return. When the configured length is positive, service_name is cut to that
	 * limit.
	 */
	public String transferSPEC_URL() {
		if (transfer_info != null) {
			return transfer_info;
		}
		StringBuffer sb = new StringBuffer(ConfMTrace.mtrace_send_url_length+40);
		sb.append(ConfMTrace.mtrace_spec);
		sb.append(",");
		if (ConfMTrace.mtrace_send_url_length > 0) {
			sb.append(StringUtil.limiting(service_name, ConfMTrace.mtrace_send_url_length));
		}else {
			sb.append(service_name);
		}
		transfer_info = sb.toString();
		return transfer_info;
	}

	
	/**
	 * Produces "spec,service_hash"; the receiving side reads it with setTransferSPEC_URL1.
	 */
	public String transferSPEC_URL1() {
		if (transfer_info != null) {
			return transfer_info;
		}
		StringBuffer sb = new StringBuffer(80);
		sb.append(ConfMTrace.mtrace_spec);
		sb.append(",");
		sb.append(service_hash);
		transfer_info = sb.toString();
		return transfer_info;
	}

	public static String transferPOID() {
		// Built once; Configure calls updatePOID again after a reload, as PCODE, OKIND or OID may change.
		if (transfer_poid != null) {
			return transfer_poid;
		}
		updatePOID();
		return transfer_poid;
	}

	/**
	 * Rebuilds the shared string from the current PCODE, OKIND and OID, each in Hexa32 form and
	 * comma-separated.
	 */
	public static void updatePOID() {
		StringBuffer sb = new StringBuffer();
		sb.append(Hexa32.toString32(Configure.PCODE));
		sb.append(",");
		sb.append(Hexa32.toString32(conf.OKIND));
		sb.append(",");
		sb.append(Hexa32.toString32(Configure.OID));
		transfer_poid = sb.toString();
	}

	/**
	 * Static cache of parsed caller POIDs keyed by the raw header text, bounded by setMax(100), so
	 * repeat callers skip parsing.
	 */
	private static StringKeyLinkedMap<PKOID> poids = new StringKeyLinkedMap<PKOID>().setMax(100);

	/**
	 * Parses "pcode,okind,oid"; an empty segment becomes 0, so ",," yields all zeros. A string
	 * without two commas makes substring throw, the throwable is swallowed, and the mcaller fields
	 * keep their old values.
	 */
	public void setCallerPOID(String poidStr) {
		try {
			PKOID poid = poids.get(poidStr);
			if (poid == null) {
				int x = poidStr.indexOf(',');
				String s1 = poidStr.substring(0, x);
				long pcode = s1.length() == 0 ? 0 : Hexa32.toLong32(s1);
	
				int y = poidStr.indexOf(',', x + 1);
				s1 = poidStr.substring(x + 1, y);
				int okind = s1.length() == 0 ? 0 : (int) Hexa32.toLong32(s1);
	
				s1 = poidStr.substring(y + 1);
				int oid = s1.length() == 0 ? 0 : (int) Hexa32.toLong32(s1);
				poid = new PKOID(pcode, okind, oid);
				poids.put(poidStr,poid);
			}
			this.mcaller_pcode = poid.pcode;
			this.mcaller_okind = poid.okind;
			this.mcaller_oid = poid.oid;
		} catch (Throwable e) {
		}
	}

	static Configure conf = Configure.getInstance();

	private static final String VIRTUAL_THREAD_CLASS = "java.lang.VirtualThread";
	
	public void startResourceBaseline() {
        // 가상 스레드는 getThreadCpuTime/getCurrentThreadAllocatedBytes가 -1을 리턴하거나
        // 예외를 던질 수 있으므로 사전에 방어해야 함
        if (checkVirtualThread()) return;

		// The sampled flags record that a baseline was actually taken; reset clears them, and they
		// stay false for virtual threads or disabled options.
		if(conf.trace_cpu_endpoint_enabled) {
			this.start_cpu = SysJMX.getCurrentThreadCPU();
			this.cpu_sampled = true;
		}
		
		if(conf.trace_malloc_endpoint_enabled) {
			this.start_malloc = SysJMX.getCurrentThreadAllocBytes();
			this.malloc_sampled = true;
		}
	}

    /**
     * Any throwable while inspecting the thread class is treated as a platform thread, so
     * baselines are still attempted.
     */
    private static boolean checkVirtualThread() {
        try {
            // 클래스 이름 비교로 판별하므로 가상스레드가 없는 JDK에서도 실행가능함.
            return VIRTUAL_THREAD_CLASS.equals(Thread.currentThread().getClass().getName());
        } catch (Throwable t) {
            return false;
        }
    }
	
	/**
	 * Parses "mtid,depth,txid[,stepid[,...]]"; fields after the fourth are ignored. For "a,3,b",
	 * mtid, mdepth 3 and mcaller_txid are set, and mcaller_stepId keeps its value. An empty
	 * leading mtid (x == 0) skips everything. A parse failure midway keeps the fields already
	 * assigned.
	 */
	public void setTransferMTID_CALLERTX(String headerString) {
		try {
			int x = headerString.indexOf(',');
			if (x > 0) {
				this.mtid = Hexa32.toLong32(headerString.substring(0, x));
				this.mtid_build_checked = true;
				int y = headerString.indexOf(',', x + 1);
				if (y > 0) {
					mdepth = Integer.parseInt(headerString.substring(x + 1, y));
					int z = headerString.indexOf(',',y+1);
					if(z < 0) {
						mcaller_txid = Hexa32.toLong32(headerString.substring(y + 1));	
					}else {
						mcaller_txid = Hexa32.toLong32(headerString.substring(y + 1,z));
						int r = headerString.indexOf(',',z+1);
						if(r <0) {
							mcaller_stepId = Hexa32.toLong32(headerString.substring(z + 1));							
						}else {
							mcaller_stepId = Hexa32.toLong32(headerString.substring(z + 1,r));							
						}
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Expects "spec,hash". A missing comma makes substring(0, -1) throw inside the try, so neither
	 * field is set.
	 */
	public void setTransferSPEC_URL1(String headerString) {
		try {
			int y = headerString.indexOf(',');
			this.mcaller_spec = headerString.substring(0, y);
			this.mcaller_url_hash = CastUtil.cint(headerString.substring(y + 1));
		} catch (Throwable e) {
		}
	}

	/**
	 * If the header value fails to parse, a freshly generated id is used instead, so txid is
	 * always assigned.
	 */
	public void setTxid(String myid) {
		try {
			txid = Hexa32.toLong32(myid);
		} catch (Throwable e) {
			txid = KeyGen.next();
		}
	}

	/**
	 * Uses the configured exception depth as the frame limit.
	 */
	public void profile(Throwable thro) {
		profile(thro, ConfTrace.trace_exception_depth);
	}

	// mtrace 호환으로 그대로 사용함.
	public void profile(Throwable thro, int depth) {
		if (thro == null)
			return;

		// Key ID를 등록하고
		final int titleHash = HashUtil.hash("Error Stack");
		DataTextAgent.MESSAGE.add(titleHash, "Error Stack");

		StackTraceElement[] se = thro.getStackTrace();
		StringBuilder sb = new StringBuilder(512);
		sb.append(thro.toString()).append("\n");

		if (se.length > 0) {
			sb.append(se[0]);
			for (int i = 1; i < se.length; i++) {
				if (i >= depth)
					break;
				sb.append("\n").append(se[i]);
			}
		}
		if (!ConfTrace.trace_point_step_message_enabled) {
			MessageStep m = new MessageStep();
			m.start_time = getElapsedTime();
			m.hash = titleHash;
			m.desc = sb.toString();
			profile.add(m);
		} else {
			MessageStepX m = new MessageStepX();
			m.title = "Error Stack";
			m.start_time = getElapsedTime();
			m.desc = sb.toString();
			long stepId = KeyGen.next();
			m.setAttr("stepId", new DecimalValue(stepId));
			m.setAttr(MessageAttributeConstant.TYPE, new TextValue(MessageAttributeConstant.ERROR_STACK));
			profile.add(m);
		}
	}

	/**
	 * Adds an "EXCEPTION" step carrying arg.message only when trace_error_step_enabled is on;
	 * otherwise the call does nothing.
	 */
	public void profile(ErrorArg arg) {
		if (ConfTrace.trace_error_step_enabled) {
			final int exception_hash = HashUtil.hash("EXCEPTION");
			DataTextAgent.MESSAGE.add(exception_hash, "EXCEPTION");
			if (!ConfTrace.trace_point_step_message_enabled) {
				MessageStep m = new MessageStep();
				m.start_time = getElapsedTime();
				m.hash = exception_hash;
				m.desc = arg.message;
				profile.add(m);
			} else {
				MessageStepX m = new MessageStepX();
				m.title = "EXCEPTION";
				m.start_time = getElapsedTime();
				m.desc = arg.message;
				long stepId = KeyGen.next();
				m.setAttr("stepId", new DecimalValue(stepId));
				m.setAttr(MessageAttributeConstant.TYPE, new TextValue(MessageAttributeConstant.ERROR));
				profile.add(m);
			}
		}
	}

	/**
	 * Keeps the first throwable seen by a method hook; later method errors may add stack steps but
	 * do not replace exception.
	 */
	public void handleMethodErrorStack(Throwable thro) {
		if (thro == null)
			return;
		if (ConfTrace.trace_component_error_stack) {
			handleErrorStack(thro, ConfTrace.trace_method_error_depth);
		}
		
		if (exception == null) {
			this.exception = thro;
		}
	}

	/**
	 * The SQL, HTTP-client and socket variants only profile stacks; unlike the method and
	 * end-of-transaction handlers, they never set exception.
	 */
	public void handleSqlErrorStack(Throwable thro) {
		if (thro == null)
			return;
		if (ConfTrace.trace_sql_error_stack) {
			handleErrorStack(thro, ConfTrace.trace_sql_error_depth);
		}
	}

	public void handleHttpcErrorStack(Throwable thro) {
		if (thro == null)
			return;
		if (ConfTrace.trace_httpc_error_stack) {
			handleErrorStack(thro, ConfTrace.trace_httpc_error_depth);
		}
	}

	public void handleSocketErrorStack(Throwable thro) {
		if (thro == null)
			return;
		if (ConfTrace.trace_socket_error_stack) {
			handleErrorStack(thro, ConfTrace.trace_socket_error_depth);
		}
	}

	/**
	 * Requires a non-null thread for OutOfMemoryError (reset leaves Ref.dummy in place). The
	 * unwrapped representative replaces an earlier exception only when the overwrite option is on.
	 */
	public void handleEndTxErrorStack(Throwable thro) {
		if (thro == null)
			return;

		if (thro instanceof OutOfMemoryError) {
			AgentInfo.oom_thread = this.thread.getName();
			AgentInfo.oom_message = thro.getMessage();
		}
		
		if (ConfTrace.trace_endtx_error_stack) {
			handleErrorStack(thro, ConfTrace.trace_endtx_error_depth);
		}

		if(this.exception == null || ConfTrace.trace_exception_handler_overwrite_enabled) {
			this.exception = ExceptionUnwrapper.represent(thro);
		}
	}

	/**
	 * Limits each transaction to one profiled error stack unless stack overwrite is enabled;
	 * hasErrorStack is set only after profiling.
	 */
	private void handleErrorStack(Throwable thro, int depth) {
		if (this.hasErrorStack && !ConfTrace.trace_exception_stack_overwrite_enabled)
			return;

		profile(thro, depth);
		this.hasErrorStack = true;
	}

	// mtrace helper

	public String x_wtap_mst() {
		return transferMTID_CALLERTX(0);
	}

	public void x_wtap_mst(String headerString) {
		setTransferMTID_CALLERTX(headerString);
	}

	public String x_wtap_sp1() {
		return transferSPEC_URL1();
	}

	public void x_wtap_sp1(String headerString) {
		setTransferSPEC_URL1(headerString);
	}

	public String x_wtap_po() {
		return transferPOID();
	}

	public void x_wtap_po(String poidStr) {
		setCallerPOID(poidStr);
	}

	// step id는 1 ~ Short.MAX_VALUE 범위에서 순환한다.
	private static final Object lock = new Object();
	private static AtomicInteger nextStepId = new AtomicInteger(1);

	/**
	 * Wraps back to 1 when the counter reaches Short.MAX_VALUE. A thread that draws 32767 resets
	 * the counter under the lock and returns 1, so the values stay within 1..32766. The re-check
	 * inside the lock lets only the first of several racing threads reset it.
	 */
	public static long getNextCallerStepId() {
		int v = nextStepId.getAndIncrement();
		if (v >= Short.MAX_VALUE) {
			synchronized (lock) {
				if (nextStepId.get() >= Short.MAX_VALUE) {
					nextStepId.set(1);
				}
			}
			v = nextStepId.getAndIncrement();
		}
		return v;
	}

	/**
	 * Marks the context closed and swaps in the fake collector and a dummy thread, so late calls
	 * find non-null objects. txid, counters and other fields keep their values.
	 */
	public void reset() {
		this.closed = true;
		this.cpu_sampled = false;
		this.malloc_sampled = false;

		this.profile = FakeCollector.instance;
		this.thread = Ref.dummy;
		
		this.request = null;
		this.response = null;
		this.fileSteps = null;
	}

	/**
	 * The exact negation of isActivated(TraceContext).
	 */
	public static boolean isNullOrClosed(TraceContext ctx) {
		return ctx == null || ctx.closed;
	}

	/**
	 * True for contexts built by sampling(), or for any context whose txid was later set to -1.
	 */
	public boolean isFake() {
		return txid == -1;
	}

	public boolean isScheduled() {
		return isScheduled;
	}

	public void setIsScheduled(boolean isScheduled) {
		this.isScheduled = isScheduled;
	}
	
	/** Async */
	public static void asyncForward(TraceContext ctx) {
		if(ctx != null) {
			ctx.async_forward = true;
		}
	}
	
	public void asyncForward() {
		this.async_forward = true;
	}
	
	public void closeAsyncForward() {
		this.async_forward = false;
	}
	
	public boolean isAsyncForwarded() {
		return this.async_forward;
	}

	/**
	 * These overloads act on the argument rather than on this, and ignore a null argument.
	 */
	public void suspendTraceContext(TraceContext ctx) {
		if(ctx != null)		
			ctx.isSuspended.set(true);
	}

	public void suspendTraceContext() {
		isSuspended.set(true);
	}
	
	public boolean isSuspended() {
		return isSuspended.get();
	}

	public boolean isPreHandled() {
		return isPreHandled.get();
	}

	public void preHandled() {
		isPreHandled.set(true);
	}

	public void preHandled(TraceContext ctx) {
		if(ctx != null)		
			ctx.isPreHandled.set(true);
	}
	
	public int getAsyncCount() {
		return asyncCount.get();
	}
	
	/**
	 * Returns 0 when no context is given.
	 */
	public int getAsyncCount(TraceContext ctx) {
		if(ctx != null)		
			return ctx.asyncCount.get();
		return 0;
	}
	
	public void incrementAsyncCount() {
		asyncCount.getAndIncrement();
	}
	
	public void incrementAsyncCount(TraceContext ctx) {
		if(ctx != null)		
			ctx.asyncCount.getAndIncrement();
	}
	
	public void decrementAsyncCount() {
		asyncCount.getAndDecrement();
	}
	
	public void decrementAsyncCount(TraceContext ctx) {
		if(ctx != null)		
			ctx.asyncCount.getAndDecrement();
	}
	
	/**
	 * Resets the outstanding async work count to zero.
	 */
	public void setAsyncCount() {
		asyncCount.set(0);
	}
	
	public void setAsyncCount(TraceContext ctx) {
		if(ctx != null)		
			ctx.asyncCount.set(0);
	}
	
	/**
	 * Only sets the flag, unlike reset, which also releases the collector, request, response and
	 * file steps.
	 */
	public void close() {
		closed = true;
	}
	
	/**
	 * request must be non-null; the txid is stored as a boxed Long under WTP_TXID, which is the
	 * type getTxid casts it back to.
	 */
	public void activate(long txid, Request request, Response response) {
		this.txid = txid;
		this.request = request;
		this.response = response;
		this.request.setAttribute(WTP_TXID, txid);
	}
	
    public static final String WTP_TXID = "WTP-TXID";

	public static boolean isActivated(TraceContext ctx) {
		if (ctx == null) {
			return false;
		}
		return !ctx.closed;
	}
	
	/**
	 * Returns 0 for a null request or a request without the attribute.
	 */
	public static long getTxid(Request request) {
		if(request == null) {
			return 0;
		}
		Long txid= (Long)request.getAttribute(WTP_TXID);
		return txid == null ? 0 : txid;
	}
	
    public static final String WTP_HEADER_TXID = "x-wtp-txid";
    
    public static final String WTP_ATTRIBUTE_TXID = "wtp.txid";

	/**
	 * Any one of the attribute, the header or the alternate attribute marks the request as already
	 * carrying a transaction.
	 */
	public static boolean isActivated(Request request) {
		if (request == null) {
			return false;
		}
		if (request.getAttribute(WTP_TXID) != null) {
			return true;
		}
		if (request.getHeader(WTP_HEADER_TXID) != null) {
			return true;
		}
		if (request.getAttribute(WTP_ATTRIBUTE_TXID) != null) {
			return true;
		}
		return false;
	}
}
