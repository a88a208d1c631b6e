package valvadex.agent.stat;

/**
 * Counts and times per referer and service.
 */
public class StatTranxReferer extends StatPairTable {
	private static final StatTranxReferer instance = new StatTranxReferer();

	public static StatTranxReferer getInstance() {
		return instance;
	}
}
