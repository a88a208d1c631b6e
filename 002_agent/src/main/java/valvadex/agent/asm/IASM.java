package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * A class hook: names the classes it targets and wraps the visitor of a class it rewrites.
 */
public abstract class IASM {
	public static final int API = Opcodes.ASM9;

	/** Adds the names of the classes this hook targets, so the start retransforms them. */
	public abstract void reserved(ReservedSet classSet);

	/** Returns cv itself when the class is not rewritten. */
	public abstract ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc);
}
