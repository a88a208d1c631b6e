/*
 * Holds one switch, read with false as its second argument by `config()`, which runs at class
 * initialisation and again through `ConfObserver`.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfOpenMx {
	public static boolean openmx_tx_status_enabled;

	static {
		config();
		ConfObserver.add(ConfOpenMx.class.getName(), new Runnable() {
			@Override
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();
		openmx_tx_status_enabled = conf.getBoolean("openmx_tx_status_enabled", false);
	}
}
