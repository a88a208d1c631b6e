package valvadex.agent.stat;

/**
 * Transactions per remote IP.
 */
public class StatRemoteIp extends StatCounter {
	private static final StatRemoteIp instance = new StatRemoteIp();

	public static StatRemoteIp getInstance() {
		return instance;
	}

	public void incRemoteIp(int ip) {
		inc(ip);
	}
}
