package valvadex.agent.trace;

import valvadex.lang.step.Step;

/**
 * Keeps nothing: the collector of sampled-out and closed contexts.
 */
public class FakeCollector implements IProfileCollector {
	public static final FakeCollector instance = new FakeCollector();
	private static final Step[] EMPTY = new Step[0];

	public void add(Step step) {
	}

	public Step[] getSteps() {
		return EMPTY;
	}

	public Step[] getLastSteps(int n) {
		return EMPTY;
	}

	public int getSplitCount() {
		return 0;
	}

	public boolean hasStep() {
		return false;
	}
}
