package valvadex.agent.asm;

import java.util.HashSet;
import java.util.Set;

/**
 * Internal names of the classes the hooks target. Loaded classes named here are retransformed at
 * the start.
 */
public class ReservedSet {
	private final Set<String> classes = new HashSet<String>();

	public void addClass(Set<String> names) {
		classes.addAll(names);
	}

	public boolean contains(String className) {
		return classes.contains(className);
	}
}
