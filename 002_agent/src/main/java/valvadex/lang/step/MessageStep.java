package valvadex.lang.step;

/** A message whose title is a MESSAGE text hash. */
public class MessageStep extends Step {
	public int hash;
	public String desc;
	public int time;

	public String toString() {
		return head("MESSAGE #" + hash) + (time != 0 ? " time=" + time + "ms" : "") + " " + text(desc);
	}
}
