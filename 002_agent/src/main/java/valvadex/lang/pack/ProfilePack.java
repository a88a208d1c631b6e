package valvadex.lang.pack;

import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;

/** A transaction and its steps; prints a header line, then one line per step. */
public class ProfilePack {
	public TxRecord transaction;
	public Step[] steps;
	public boolean child;

	public void setProfile(Step[] steps) {
		this.steps = steps;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(child ? "CHILD PROFILE " : "PROFILE ");
		sb.append(transaction);
		int n = steps == null ? 0 : steps.length;
		sb.append(" steps=").append(n);
		for (int i = 0; i < n; i++)
			sb.append("\n\t").append(steps[i]);
		return sb.toString();
	}
}
