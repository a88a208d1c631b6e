package valvadex.util;

public class SystemUtil {
	/** The class-file major version of this JVM: Java 8 = 52, 17 = 61. */
	public static final int majorVersion = major(System.getProperty("java.specification.version"));

	private static int major(String spec) {
		return Integer.parseInt(spec.startsWith("1.") ? spec.substring(2) : spec) + 44;
	}

	/** The Java release of a class-file major version: "8" for 52. */
	public static String getJavaVersion(int major) {
		return String.valueOf(major - 44);
	}
}
