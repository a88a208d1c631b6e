package valvadex.util;

public class StringUtil {
	/** The first max characters of s. */
	public static String limiting(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}
}
