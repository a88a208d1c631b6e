package valvadex.lang.step;

/** One SQL call: its text, its parameters, its time and its error, if any. */
public class SqlStepX extends Step {
	public String sql;
	public String param;
	public int elapsed;
	public String error;

	public String toString() {
		return head("SQL") + " elapsed=" + elapsed + "ms " + text(sql) + (param != null ? " [" + param + "]" : "")
				+ (error != null ? " error=" + text(error) : "");
	}
}
