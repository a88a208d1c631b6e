package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class SysJMX {
	/** CPU time of the current thread in ns; 0 when the JVM can't tell. */
	public static long getCurrentThreadCPU() {
		try {
			return Math.max(0, ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime());
		} catch (Throwable t) {
			return 0;
		}
	}

	/** Bytes allocated by the current thread; 0 when the JVM can't tell. */
	public static long getCurrentThreadAllocBytes() {
		try {
			ThreadMXBean b = ManagementFactory.getThreadMXBean();
			if (b instanceof com.sun.management.ThreadMXBean)
				return Math.max(0, ((com.sun.management.ThreadMXBean) b).getThreadAllocatedBytes(Thread.currentThread().getId()));
		} catch (Throwable t) {
		}
		return 0;
	}
}
