package valvadex.agent.api.weaving;

/**
 * Marks where a hook runs the target method: the merge replaces the call with the target's body.
 * Unwoven, the markers do nothing.
 */
public class OriginMethod {
	/** The target's body; its return value comes back boxed (null for void). */
	public static Object call() {
		return null;
	}

	/** As call(), where the target's body may throw the exceptions the hook catches. */
	public static Object callException() {
		return null;
	}
}
