/*
 * Returns null, the ClassFileTransformer sign of no change, unless weaving or a hook altered the
 * bytes. The hooks read the class as weaving left it, and any throwable drops all changes for that
 * class.
 */
package valvadex.agent;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.weaving.WeaveUtil;
import valvadex.agent.weaving.WeavingEngine;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;

/**
 * Weaves the modules first, then lets each hook wrap the class visitor. A failure leaves the class
 * unchanged.
 */
public class AgentTransformer implements ClassFileTransformer {
	private final List<IASM> hooks;

	public AgentTransformer(List<IASM> hooks) {
		this.hooks = hooks;
	}

	public byte[] transform(final ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] bytes) {
		if (className == null)
			return null;
		try {
			byte[] code = bytes;
			if (WeavingEngine.hasWeaving())
				code = WeavingEngine.weaving(loader, className, code, false);

			ClassReader cr = new ClassReader(code);
			// COMPUTE_FRAMES recomputes the stack map frames after the hooks insert code; the
			// writer is given the class's loader.
			ClassWriter cw = new WeaveUtil.FrameWriter(ClassWriter.COMPUTE_FRAMES, loader);
			ClassDesc desc = new ClassDesc(cr.getAccess(), cr.getSuperName(), cr.getInterfaces());
			ClassVisitor cv = cw;
			// Each hook wraps the visitor the previous one returned, so the last hook in the list
			// receives the class events first.
			for (IASM hook : hooks)
				cv = hook.transform(cv, className, desc);
			// No hook wrapped the writer. The woven bytes are returned only when weaving changed
			// them, checked by identity; otherwise null is returned.
			if (cv == cw)
				return code == bytes ? null : code;

			// EXPAND_FRAMES is needed by visitors built on LocalVariablesSorter, such as the
			// hooks' method visitors.
			cr.accept(cv, ClassReader.EXPAND_FRAMES);
			return cw.toByteArray();
		} catch (Throwable t) {
			Logger.println("Agent", "transform " + className + " left unchanged: " + t);
			return null;
		}
	}
}
