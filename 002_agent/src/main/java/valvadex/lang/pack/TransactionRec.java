package valvadex.lang.pack;

/** Statistics of one service. */
public class TransactionRec {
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
}
