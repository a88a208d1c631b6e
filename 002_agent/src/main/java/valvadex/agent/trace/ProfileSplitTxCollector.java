package valvadex.agent.trace;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.data.DataProfileAgent;
import valvadex.lang.step.Step;
import valvadex.util.KeyGen;

/**
 * Sends each full block of {@link #BLOCK} steps early, as a child transaction of its own.
 */
public class ProfileSplitTxCollector extends ProfileNormalCollector {
	private final TraceContext ctx;

	public ProfileSplitTxCollector(TraceContext ctx) {
		this.ctx = ctx;
	}

	protected void added() {
		if (steps.size() < BLOCK)
			return;
		TraceContext child = new TraceContext(1);
		child.parent = ctx;
		child.txid = KeyGen.next();
		child.service_hash = ctx.service_hash;
		child.service_name = ctx.service_name;
		child.start_time = ctx.start_time;
		child.mtid = ctx.mtid;
		child.mdepth = ctx.mdepth;
		child.mcaller_txid = ctx.txid;
		for (Step s : takePart())
			child.profile.add(s);
		child.elapsed = child.getElapsedTime();
		child.endTime = System.currentTimeMillis();
		DataProfileAgent.sendChildProfile(child, TxTrace.profilePack(child), false);
	}
}
