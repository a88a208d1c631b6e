/*
 * Method visitor that puts a static TraceFile.closeFile call, passing local slot 0, at the start
 * of each visited method body.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceFile;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

class FileCloseMV extends MethodVisitor implements Opcodes {
	private static final String TRACEAPICALL = TraceFile.class.getName().replace('.', '/');
	private static final String CLOSE_METHOD = "closeFile";
	private static final String SIGNATURE = "(Ljava/lang/Object;)V";

	public FileCloseMV(MethodVisitor mv) {
		super(IASM.API, mv);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// Emitted right after super.visitCode, so it runs before every original instruction.
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESTATIC, TRACEAPICALL, CLOSE_METHOD, SIGNATURE, false);
	}
}
