package valvadex.util;

/** A long as base-32 text (digits 0-9a-v), with a leading '-' for a negative number. */
public class Hexa32 {
	public static String toString32(long v) {
		return Long.toString(v, 32);
	}

	/** @throws NumberFormatException on text that is not base-32 */
	public static long toLong32(String s) {
		return Long.parseLong(s, 32);
	}
}
