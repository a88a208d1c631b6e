package valvadex.agent.asm;

import java.util.Set;

import valvadex.agent.trace.TraceSQL;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;

/**
 * Counts the fetches of a JDBC ResultSet class: next() reports to TraceSQL.fetch whether it gave a
 * row, and its time. Where the superclass is a target too, a next() that calls super.next() is left
 * alone, so a row is counted once.
 */
public class ResultSetCV extends ClassVisitor implements Opcodes {
	private static final String TRACESQL = TraceSQL.class.getName().replace('.', '/');

	private final Set<String> targets;
	private String superName;

	public ResultSetCV(ClassVisitor cv, Set<String> targets) {
		super(IASM.API, cv);
		this.targets = targets;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.superName = superName;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		final MethodVisitor out = super.visitMethod(access, name, desc, signature, exceptions);
		if (out == null || !name.equals("next") || !desc.equals("()Z")
				|| (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) != 0)
			return out;
		final MethodVisitor hook = new NextMV(access, desc, out);
		if (!targets.contains(superName))
			return hook;
		// Read the whole method first to see whether it calls super.next().
		return new MethodNode(IASM.API, access, name, desc, signature, exceptions) {
			@Override
			public void visitEnd() {
				accept(callsSuper(this) ? out : hook);
			}
		};
	}

	private boolean callsSuper(MethodNode mn) {
		for (AbstractInsnNode in = mn.instructions.getFirst(); in != null; in = in.getNext()) {
			if (in.getOpcode() == INVOKESPECIAL) {
				MethodInsnNode m = (MethodInsnNode) in;
				if (m.owner.equals(superName) && m.name.equals("next") && m.desc.equals("()Z"))
					return true;
			}
		}
		return false;
	}

	/** Takes the time at entry and hands the result and the time to TraceSQL.fetch at each return. */
	private static class NextMV extends LocalVariablesSorter {
		private int stime;

		NextMV(int access, String desc, MethodVisitor mv) {
			super(IASM.API, access, desc, mv);
		}

		@Override
		public void visitCode() {
			super.visitCode();
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "fetchStart", "()J", false);
			stime = newLocal(Type.LONG_TYPE);
			mv.visitVarInsn(LSTORE, stime);
		}

		@Override
		public void visitInsn(int opcode) {
			if (opcode == IRETURN) {
				mv.visitInsn(DUP);
				mv.visitVarInsn(LLOAD, stime);
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "fetch", "(ZJ)V", false);
			}
			super.visitInsn(opcode);
		}
	}
}
