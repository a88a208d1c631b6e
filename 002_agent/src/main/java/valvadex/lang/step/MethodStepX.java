package valvadex.lang.step;

/** A traced method; hash is its MESSAGE text hash. */
public class MethodStepX extends Step {
	public int hash;
	public int elapsed;

	public String toString() {
		return head("METHOD #" + hash) + " elapsed=" + elapsed + "ms";
	}
}
