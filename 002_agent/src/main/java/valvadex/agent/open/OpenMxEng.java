package valvadex.agent.open;

import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.api.trace.TxTrace;
import valvadex.lang.service.TxRecord;

/**
 * Transaction counts by status, for the open metrics.
 */
public class OpenMxEng {
	public static final AtomicLong tx_normal = new AtomicLong();
	public static final AtomicLong tx_error = new AtomicLong();

	/** An errorLevel of 20 or more counts as an error. */
	public static void countTxByStatus(TxRecord tx) {
		(tx.errorLevel >= TxTrace.ERROR_LEVEL ? tx_error : tx_normal).incrementAndGet();
	}
}
