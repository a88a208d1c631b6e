/*
 * Targets the two file stream classes by internal name. reserved lists both, so they are
 * retransformed at start when already loaded. transform returns cv untouched for any other class.
 */
package valvadex.agent.asm;

import java.util.Arrays;
import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Hooks the file streams: their constructors get FileOpenMV, their close() gets FileCloseMV.
 */
public class FileStreamASM extends IASM implements Opcodes {
	public final HashSet<String> target = new HashSet<String>(Arrays.asList("java/io/FileInputStream",
			"java/io/FileOutputStream"));

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (target.contains(className) == false)
			return cv;

		Logger.println("BCI", "file " + className);
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				// The downstream visitor is wrapped, not replaced, so the original instructions
				// still reach the writer.
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Every constructor, whatever its arguments, gets FileOpenMV with its access and
				// descriptor.
				if ("<init>".equals(name))
					return new FileOpenMV(access, desc, mv);
				// Only the no-argument close returning void is hooked; any other close overload
				// passes through unchanged.
				if ("close".equals(name) && "()V".equals(desc))
					return new FileCloseMV(mv);
				return mv;
			}
		};
	}
}
