package valvadex.agent.asm.weaving;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.ClassNode;

/**
 * A class of a weaving module, with what its @Weaving annotation says.
 */
public class ClassNodeX extends ClassNode {
	private static final String WEAVING = Type.getDescriptor(Weaving.class);

	/** The @Weaving match ("class" by default), or null for a class without @Weaving. */
	public String match;
	/** The class the weave class merges into: a weave class bears its target's own name. */
	public String realClassName;

	public ClassNodeX() {
		super(IASM.API);
	}

	/** Fills match and realClassName once the class has been read. */
	public void buildWeave() {
		realClassName = name;
		match = null;
		if (visibleAnnotations == null)
			return;
		for (AnnotationNode an : visibleAnnotations) {
			if (!WEAVING.equals(an.desc))
				continue;
			match = "class";
			// values alternate name and value
			for (int i = 0; an.values != null && i + 1 < an.values.size(); i += 2) {
				if ("match".equals(an.values.get(i)))
					match = String.valueOf(an.values.get(i + 1));
			}
		}
	}
}
