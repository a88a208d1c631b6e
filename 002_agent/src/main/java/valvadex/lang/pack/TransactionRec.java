package valvadex.lang.pack;

/** Statistics of one service (hash is its SERVICE text hash). */
public class TransactionRec {
	public int hash;
	public int count;
	public int error;
	public long time_sum;
	public int time_max;
	public int time_min;
	public int apdex_satisfied;
	public int apdex_tolerated;
	public long time_sqr_sum;
	public int sql_count;
	public long sql_time;
	public int sql_fetch;
	public long sql_fetch_time;
	public int httpc_count;
	public long httpc_time;
	public long malloc_sum;
	public long cpu_sum;
	public int drop_profile;
	public boolean profiled;
	public String appctx;

	public String toString() {
		return "service=#" + hash + " count=" + count + " error=" + error + " time=" + time_sum + "ms min=" + time_min
				+ " max=" + time_max + " apdex=" + apdex_satisfied + "/" + apdex_tolerated + " sql=" + sql_count + "/"
				+ sql_time + "ms fetch=" + sql_fetch + "/" + sql_fetch_time + "ms httpc=" + httpc_count + "/"
				+ httpc_time + "ms drop_profile=" + drop_profile;
	}
}
