package valvadex.agent.asm.util;

import java.util.HashSet;

public class HookingSet {
	/**
	 * A comma-separated list of class names, dotted or slashed, as a new set of internal names.
	 * Empty items are skipped.
	 */
	public static HashSet<String> getHookingClassSet(String classes) {
		HashSet<String> set = new HashSet<String>();
		if (classes == null)
			return set;
		for (String c : classes.split(",")) {
			c = c.trim();
			if (c.length() > 0)
				set.add(c.replace('.', '/'));
		}
		return set;
	}
}
