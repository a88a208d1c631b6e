package valvadex.agent.stat;

/**
 * Counts and times per login and service.
 */
public class StatTranxLogin extends StatPairTable {
	private static final StatTranxLogin instance = new StatTranxLogin();

	public static StatTranxLogin getInstance() {
		return instance;
	}
}
