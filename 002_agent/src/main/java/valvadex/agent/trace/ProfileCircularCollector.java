package valvadex.agent.trace;

/**
 * Keeps only the last {@link #BLOCK} steps.
 */
public class ProfileCircularCollector extends ProfileNormalCollector {
	protected void added() {
		if (steps.size() > BLOCK)
			steps.remove(0);
	}
}
