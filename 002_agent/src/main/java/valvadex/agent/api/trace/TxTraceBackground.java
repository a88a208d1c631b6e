package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.TextValue;
import valvadex.util.Hexa32;

/**
 * Background (deferred) transactions.
 */
public class TxTraceBackground {
	/** Records in the profile the link of a deferred context to the transaction it came from. */
	public static void writeDeferredLink(TraceContext ctx) {
		if (ctx.deferredLinkParentTxid == 0)
			return;
		MessageStepX step = new MessageStepX();
		step.title = "DEFERRED-LINK";
		step.start_time = ctx.getElapsedTime();
		step.desc = "parent txid " + Hexa32.toString32(ctx.deferredLinkParentTxid);
		step.setAttr("type", new TextValue("link"));
		step.setAttr("parentTxid", new DecimalValue(ctx.deferredLinkParentTxid));
		ctx.profile.add(step);
	}
}
