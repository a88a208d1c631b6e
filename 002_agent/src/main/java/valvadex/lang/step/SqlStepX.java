package valvadex.lang.step;

/** One SQL call: its text, its time and its error, if any. */
public class SqlStepX extends Step {
	public String sql;
	public int elapsed;
	public String error;

	public String toString() {
		return head("SQL") + " elapsed=" + elapsed + "ms " + text(sql)
				+ (error != null ? " error=" + text(error) : "");
	}
}
