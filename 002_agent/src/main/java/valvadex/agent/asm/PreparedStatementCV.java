package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.FieldVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.AdviceAdapter;
import valvadex.util.Pair;

/**
 * Traces the no-argument execute methods of a JDBC PreparedStatement class with the SQL the
 * statement was created with: the first String argument of each constructor is kept in a field this
 * visitor adds. With sqlFieldDesc, the SQL is instead the toString() of the class's own field of that
 * type. A class in JDBCPreparedStatementASM.noField gets no field: it uses its hooked superclass's.
 */
public class PreparedStatementCV extends ClassVisitor implements Opcodes {
	static final String SQL_FIELD = "_valvadex_sql_";
	private static final String STRING = "Ljava/lang/String;";

	private final String sqlFieldDesc;
	protected String className;
	// The name of the class's field of type sqlFieldDesc, once seen.
	private String sqlField;
	private boolean isInterface;

	public PreparedStatementCV(ClassVisitor cv, String sqlFieldDesc, String className) {
		super(IASM.API, cv);
		this.sqlFieldDesc = sqlFieldDesc;
		this.className = className;
	}

	protected boolean ignoreInit(String desc) {
		return JDBCPreparedStatementASM.ignoreInit.contains(new Pair<String, String>(className, desc));
	}

	protected boolean noField() {
		return JDBCPreparedStatementASM.noField.contains(className);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		if (className == null)
			className = name;
		isInterface = (access & ACC_INTERFACE) != 0;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		if (sqlField == null && (access & ACC_STATIC) == 0 && desc.equals(sqlFieldDesc))
			sqlField = name;
		return super.visitField(access, name, desc, signature, value);
	}

	// Fields are all visited before the methods.
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isInterface || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) != 0)
			return mv;
		if (desc.startsWith("()") && (name.equals("execute") || name.equals("executeQuery")
				|| name.equals("executeUpdate") || name.equals("executeLargeUpdate") || name.equals("executeBatch")
				|| name.equals("executeLargeBatch"))) {
			if (sqlField != null)
				return new SqlExecuteMV(access, desc, mv, className, sqlField, sqlFieldDesc);
			return new SqlExecuteMV(access, desc, mv, className, SQL_FIELD, STRING);
		}
		if (sqlField != null || !name.equals("<init>") || ignoreInit(desc))
			return mv;
		int slot = 1;
		for (Type t : Type.getArgumentTypes(desc)) {
			if (t.getDescriptor().equals(STRING))
				return new InitMV(mv, access, name, desc, slot);
			slot += t.getSize();
		}
		return mv;
	}

	@Override
	public void visitEnd() {
		if (!isInterface && sqlField == null && !noField()) {
			FieldVisitor fv = super.visitField(ACC_PUBLIC | ACC_TRANSIENT, SQL_FIELD, STRING, null, null);
			if (fv != null)
				fv.visitEnd();
		}
		super.visitEnd();
	}

	/** Keeps the String argument in slot in the SQL field, once the super constructor has run. */
	private class InitMV extends AdviceAdapter {
		private final int slot;

		InitMV(MethodVisitor mv, int access, String name, String desc, int slot) {
			super(IASM.API, mv, access, name, desc);
			this.slot = slot;
		}

		@Override
		protected void onMethodEnter() {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, slot);
			mv.visitFieldInsn(PUTFIELD, className, SQL_FIELD, STRING);
		}
	}
}
