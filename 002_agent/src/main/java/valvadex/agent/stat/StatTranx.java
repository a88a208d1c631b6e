package valvadex.agent.stat;

import valvadex.lang.pack.TransactionRec;

/**
 * The statistics of each service.
 */
public class StatTranx extends StatTable<Integer, TransactionRec> {
	private static final StatTranx instance = new StatTranx();

	public static StatTranx getInstance() {
		return instance;
	}

	private StatTranx() {
		super(5000);
	}

	protected TransactionRec create(Integer hash) {
		return new TransactionRec();
	}

	public TransactionRec getService(int hash) {
		return get(hash);
	}
}
