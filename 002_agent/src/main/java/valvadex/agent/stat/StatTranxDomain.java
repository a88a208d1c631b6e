package valvadex.agent.stat;

/**
 * Counts and times per host and service.
 */
public class StatTranxDomain extends StatPairTable {
	private static final StatTranxDomain instance = new StatTranxDomain();

	public static StatTranxDomain getInstance() {
		return instance;
	}
}
