package valvadex.agent.asm;

import valvadex.agent.trace.TraceSQL;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Wraps an execute method: TraceSQL.start(sql) at entry, TraceSQL.end(marker, null) before each
 * return, and a catch of any Throwable around the original body that calls TraceSQL.end(marker, t)
 * and rethrows. Frames are left to the class writer (COMPUTE_FRAMES).
 */
class SqlExecuteMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = TraceSQL.class.getName().replace('.', '/');
	private static final String START_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

	// With a null owner the SQL is the first argument; else it is the field this.field.
	private final String owner, field, fieldDesc;
	private final Label start = new Label(), end = new Label(), handler = new Label();
	private int marker;

	public SqlExecuteMV(int access, String desc, MethodVisitor mv, String owner, String field, String fieldDesc) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
		this.field = field;
		this.fieldDesc = fieldDesc;
	}

	@Override
	public void visitCode() {
		super.visitCode();
		if (owner == null) {
			mv.visitVarInsn(ALOAD, 1);
		} else {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, owner, field, fieldDesc);
		}
		mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "start", START_SIGNATURE, false);
		marker = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, marker);
		mv.visitLabel(start);
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, marker);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "end", END_SIGNATURE, false);
		}
		super.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// Added last, so the body's own handlers keep precedence.
		mv.visitLabel(end);
		mv.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
		mv.visitLabel(handler);
		mv.visitInsn(DUP);
		mv.visitVarInsn(ALOAD, marker);
		mv.visitInsn(SWAP);
		mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "end", END_SIGNATURE, false);
		mv.visitInsn(ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}
}
