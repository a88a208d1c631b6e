package valvadex.util;

public class AnsiPrint {
	/** The text in red on an ANSI terminal. */
	public static String red(String s) {
		return "\u001b[31m" + s + "\u001b[0m";
	}
}
