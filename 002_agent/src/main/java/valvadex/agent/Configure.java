/*
 * getInstance builds the single instance, which loads the file at once and starts the watcher
 * thread only when a path is known. Each reload builds a new Properties, publishes it, and
 * recomputes every field from it, so the getters read the latest load. PCODE and OID are static;
 * the other values are instance fields.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;

/**
 * The agent's configuration: a properties file given by -Dvalvadex.config, else valvadex.conf
 * beside the agent jar; without a file every value is its default. A daemon thread checks the
 * file about once a second and, when it changed, reloads it and runs ConfObserver's list.
 */
public class Configure extends Thread {
	private static Configure instance;

	/**
	 * This is synchronized so that concurrent first calls create one instance. Without any path
	 * (no property and no jar name) no thread starts, and the defaults stay for good.
	 */
	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			if (instance.file != null) {
				instance.setName("valvadex-configure");
				instance.setDaemon(true);
				instance.start();
			}
		}
		return instance;
	}

	public static long PCODE;
	public static int OID;
	public int OKIND;
	public int trace_active_transaction_yellow_time;
	public int trace_active_transaction_red_time;
	public boolean trace_cpu_endpoint_enabled;
	public boolean trace_malloc_endpoint_enabled;
	public String server_host;
	public int server_port;

	private final File file;
	private long lastModified;
	private long length;
	private volatile Properties props = new Properties();

	private Configure() {
		String name = System.getProperty("valvadex.config");
		if (name == null) {
			String jar = JarUtil.getThisJarName(Configure.class);
			if (jar != null) {
				// For example, a jar at dir/agent.jar gives dir/valvadex.conf.
				name = new File(new File(jar).getAbsoluteFile().getParentFile(), "valvadex.conf").getPath();
			}
		}
		file = name == null ? null : new File(name);
		reload();
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(1000);
				// A change in either the modified time or the length triggers a reload. A missing
				// file reports 0 for both, so deleting the file also reloads, and the values fall
				// back to the defaults.
				if (file.lastModified() != lastModified || file.length() != length) {
					reload();
					// The reload comes first, so updatePOID and the observers read the new values.
					TraceContext.updatePOID();
					ConfObserver.run();
				}
			} catch (Throwable t) {
				// Failures are logged at most once per 10 seconds, and the loop keeps running.
				Logger.println("Config", 10, t);
			}
		}
	}

	private synchronized void reload() {
		Properties p = new Properties();
		if (file != null) {
			// The stamps are taken before the read, so a write during the read leaves a different
			// stamp and is picked up by the next check.
			lastModified = file.lastModified();
			length = file.length();
		}
		if (file != null && file.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				p.load(in);
				Logger.println("Config", "loaded " + file.getAbsolutePath());
			} catch (Throwable t) {
				Logger.println("Config", "can't read " + file.getAbsolutePath() + " " + t);
			} finally {
				FileUtil.close(in);
			}
		} else {
			Logger.println("Config", "no file " + (file == null ? "valvadex.conf" : file.getAbsolutePath()) + ", defaults");
		}
		// One volatile write publishes the new set, so readers see either the old properties or
		// the new ones.
		props = p;

		PCODE = getLong("pcode", 0);
		OKIND = getInt("okind", 0);
		OID = getInt("oid", 0);
		trace_active_transaction_yellow_time = getInt("trace_active_transaction_yellow_time", 3000);
		trace_active_transaction_red_time = getInt("trace_active_transaction_red_time", 8000);
		trace_cpu_endpoint_enabled = getBoolean("trace_cpu_endpoint_enabled", true);
		trace_malloc_endpoint_enabled = getBoolean("trace_malloc_endpoint_enabled", true);
		server_host = getValue("server_host", "127.0.0.1");
		server_port = getInt("server_port", 6100);
	}

	public String getValue(String key, String def) {
		String v = props.getProperty(key);
		return v == null ? def : v.trim();
	}

	public boolean getBoolean(String key, boolean def) {
		String v = getValue(key, null);
		// A missing or empty value gives the default. Any other text than "true" in any case gives
		// false; "yes", for example, gives false.
		return v == null || v.length() == 0 ? def : "true".equalsIgnoreCase(v);
	}

	public int getInt(String key, int def) {
		try {
			// A missing key passes null to parseInt, which throws, so the default is returned. The
			// same happens for "12a" or for a number beyond int range.
			return Integer.parseInt(getValue(key, null));
		} catch (Exception e) {
			return def;
		}
	}

	public long getLong(String key, long def) {
		try {
			return Long.parseLong(getValue(key, null));
		} catch (Exception e) {
			return def;
		}
	}
}
