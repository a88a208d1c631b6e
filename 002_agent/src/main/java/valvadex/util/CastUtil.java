package valvadex.util;

public class CastUtil {
	/** A number or decimal text as an int; 0 when it is not a number. */
	public static int cint(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		try {
			return Integer.parseInt(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
