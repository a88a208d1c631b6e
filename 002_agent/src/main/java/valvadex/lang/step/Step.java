package valvadex.lang.step;

/** One step of a profile: its place in the profile and its start, in ms from the transaction start. */
public abstract class Step {
	public int index;
	public int start_time;

	/** "[index] start_time ms KIND" — the head of every step's text. */
	protected String head(String kind) {
		return "[" + index + "] " + start_time + "ms " + kind;
	}

	/** Multi-line text indented under its step. */
	protected static String text(String s) {
		return s == null ? "" : s.replace("\n", "\n\t\t");
	}
}
