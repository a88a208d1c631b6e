package valvadex.agent.trace;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.ProfilePack;

/**
 * Sends each full block of {@link #BLOCK} steps early, as a part of its transaction's profile.
 */
public class ProfileLargeCollector extends ProfileNormalCollector {
	private final TraceContext ctx;

	public ProfileLargeCollector(TraceContext ctx) {
		this.ctx = ctx;
	}

	protected void added() {
		if (steps.size() < BLOCK)
			return;
		ProfilePack pack = TxTrace.profilePack(ctx);
		pack.transaction.elapsed = ctx.getElapsedTime();
		pack.transaction.endTime = System.currentTimeMillis();
		pack.setProfile(takePart());
		pack.transaction.step_split_count = split;
		DataPackSender.send(pack);
	}
}
