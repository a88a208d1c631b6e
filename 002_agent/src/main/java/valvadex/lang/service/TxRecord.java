package valvadex.lang.service;

import valvadex.lang.value.MapValue;
import valvadex.util.Hexa32;

/**
 * One finished transaction. service, error, login and the spec/url fields are text hashes (the
 * texts go through DataTextAgent); they print as #hash.
 */
public class TxRecord {
	public long txid;
	public int service;
	public long endTime;
	public int elapsed;
	public int errorLevel;
	public int error;
	public int apdex;
	public int login;
	public int mthis_spec;
	public int mcaller_spec;
	public int mcaller_url;
	public long mtid;
	public int mdepth;
	public long mcaller_txid;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public long mcaller_stepId;
	public int sqlCount;
	public int sqlTime;
	public int sqlFetchCount;
	public int sqlFetchTime;
	public int httpcCount;
	public int httpcTime;
	public long malloc;
	public long cpuTime;
	public String appctx;
	public int step_split_count;
	public boolean active;
	public MapValue fields;

	public String toString() {
		StringBuilder sb = new StringBuilder(200);
		sb.append("txid=").append(Hexa32.toString32(txid)).append(" service=#").append(service);
		sb.append(" elapsed=").append(elapsed).append("ms");
		if (error != 0 || errorLevel != 0)
			sb.append(" error=#").append(error).append(" level=").append(errorLevel);
		if (apdex != 0)
			sb.append(" apdex=").append(apdex);
		if (login != 0)
			sb.append(" login=#").append(login);
		if (mtid != 0)
			sb.append(" mtid=").append(Hexa32.toString32(mtid)).append(" depth=").append(mdepth);
		if (mcaller_txid != 0 || mcaller_pcode != 0)
			sb.append(" caller=").append(Hexa32.toString32(mcaller_txid)).append('@').append(Hexa32.toString32(mcaller_pcode))
					.append(',').append(Hexa32.toString32(mcaller_okind)).append(',').append(Hexa32.toString32(mcaller_oid))
					.append(" caller_step=").append(Hexa32.toString32(mcaller_stepId));
		if (mthis_spec != 0)
			sb.append(" spec=#").append(mthis_spec);
		if (mcaller_spec != 0)
			sb.append(" caller_spec=#").append(mcaller_spec);
		if (mcaller_url != 0)
			sb.append(" caller_url=#").append(mcaller_url);
		sb.append(" sql=").append(sqlCount).append('/').append(sqlTime).append("ms");
		sb.append(" fetch=").append(sqlFetchCount).append('/').append(sqlFetchTime).append("ms");
		sb.append(" httpc=").append(httpcCount).append('/').append(httpcTime).append("ms");
		if (cpuTime != 0 || malloc != 0)
			sb.append(" cpu=").append(cpuTime).append(" malloc=").append(malloc);
		if (appctx != null)
			sb.append(" appctx=").append(appctx);
		if (step_split_count != 0)
			sb.append(" split=").append(step_split_count);
		if (active)
			sb.append(" active");
		if (fields != null && fields.size() > 0)
			sb.append(" fields=").append(fields);
		return sb.toString();
	}
}
