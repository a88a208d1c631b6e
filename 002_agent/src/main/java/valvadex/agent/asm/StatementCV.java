package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Traces the execute methods of a JDBC Statement class that take the SQL as their first argument.
 * Batches are not traced: their SQL is spread over the addBatch calls.
 */
public class StatementCV extends ClassVisitor implements Opcodes {

	public StatementCV(ClassVisitor cv) {
		super(IASM.API, cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) != 0
				|| !desc.startsWith("(Ljava/lang/String;"))
			return mv;
		if (name.equals("execute") || name.equals("executeQuery") || name.equals("executeUpdate")
				|| name.equals("executeLargeUpdate"))
			return new SqlExecuteMV(access, desc, mv, null, null, null);
		return mv;
	}
}
