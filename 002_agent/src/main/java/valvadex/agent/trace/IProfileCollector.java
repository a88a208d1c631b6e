package valvadex.agent.trace;

import valvadex.lang.step.Step;

/**
 * Collects the steps of one transaction's profile.
 */
public interface IProfileCollector {
	/** Adds the step and sets its index to its place in the profile. */
	void add(Step step);

	/** The steps kept and not yet sent. */
	Step[] getSteps();

	/** At most the last n steps kept. */
	Step[] getLastSteps(int n);

	/** How many parts were sent before the end. */
	int getSplitCount();

	/** Whether any step was ever added. */
	boolean hasStep();
}
