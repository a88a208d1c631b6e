package valvadex.agent.trace;

import java.util.ArrayList;

import valvadex.lang.step.Step;

/**
 * Keeps every step. Steps may come from two threads (an HTTP call ended elsewhere), so the
 * members are synchronized. The other collectors change what happens after a step is added.
 */
public class ProfileNormalCollector implements IProfileCollector {
	/** steps per part for the collectors that keep only a part */
	public static final int BLOCK = 1024;

	protected final ArrayList<Step> steps = new ArrayList<Step>();
	/** steps added so far, those no longer kept included */
	protected int count;
	protected int split;

	public synchronized void add(Step step) {
		step.index = count++;
		steps.add(step);
		added();
	}

	protected void added() {
	}

	public synchronized Step[] getSteps() {
		return steps.toArray(new Step[steps.size()]);
	}

	public synchronized Step[] getLastSteps(int n) {
		int from = Math.max(0, steps.size() - n);
		return steps.subList(from, steps.size()).toArray(new Step[steps.size() - from]);
	}

	public synchronized int getSplitCount() {
		return split;
	}

	public synchronized boolean hasStep() {
		return count > 0;
	}

	/** Takes the steps kept so far out as one part. */
	protected Step[] takePart() {
		Step[] part = getSteps();
		steps.clear();
		split++;
		return part;
	}
}
