package valvadex.agent.stat;

/**
 * Counts and times per remote IP and service.
 */
public class StatRemoteIPURL extends StatPairTable {
	private static final StatRemoteIPURL instance = new StatRemoteIPURL();

	public static StatRemoteIPURL getInstance() {
		return instance;
	}
}
