/*
 * Method visitor that wraps calls to open methods whose first parameter is a String and whose
 * owner is FileOutputStream or FileInputStream. Before the call it passes locals 1 and 0 to
 * openWriteFile or openReadFile, chosen by owner. After the call it passes local 0 to openedFile.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceFile;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class FileOpenMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEAPICALL = TraceFile.class.getName().replace('.', '/');
	private static final String WRITE_METHOD = "openWriteFile";
	private static final String READ_METHOD = "openReadFile";
	private static final String OPENED_METHOD = "openedFile";
	private static final String SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)V";
	private static final String OPENED_SIGNATURE = "(Ljava/lang/Object;)V";

	public FileOpenMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		// Set only when the pre-call hook was emitted, so openedFile follows only those calls;
		// FileInputStream.open(Ljava/lang/String;)V sets it, but an open with another first
		// parameter does not.
		boolean hook = false;
		if (name.equals("open") && desc.startsWith("(Ljava/lang/String;")) {
			if (owner.equals("java/io/FileOutputStream")) {
				// FileOutputStream 일때
				mv.visitVarInsn(ALOAD, 1);
				// Slot 1 is pushed before slot 0, so the trace method receives slot 1 as its first
				// Object.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKESTATIC, TRACEAPICALL, WRITE_METHOD, SIGNATURE, false);
				hook = true;

			} else if (owner.equals("java/io/FileInputStream")) {
				// FileInputStream 일때
				mv.visitVarInsn(ALOAD, 1);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKESTATIC, TRACEAPICALL, READ_METHOD, SIGNATURE, false);
				hook = true;
			}

		}

		super.visitMethodInsn(opcode, owner, name, desc, itf);

		// Reached only if open returns normally; if it throws, openedFile is skipped.
		if (hook) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TRACEAPICALL, OPENED_METHOD, OPENED_SIGNATURE, false);
		}

	}

}
