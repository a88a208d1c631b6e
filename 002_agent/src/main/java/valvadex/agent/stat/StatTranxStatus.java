package valvadex.agent.stat;

/**
 * Counts and times per status and service.
 */
public class StatTranxStatus extends StatPairTable {
	private static final StatTranxStatus instance = new StatTranxStatus();

	public static StatTranxStatus getInstance() {
		return instance;
	}
}
