package valvadex.agent.stat;

/**
 * Transactions per user agent.
 */
public class StatUserAgent extends StatCounter {
	private static final StatUserAgent instance = new StatUserAgent();

	public static StatUserAgent getInstance() {
		return instance;
	}

	public void incUserAgent(int userAgent) {
		inc(userAgent);
	}
}
