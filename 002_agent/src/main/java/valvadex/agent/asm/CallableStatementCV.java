package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.util.Pair;

/**
 * Traces a JDBC CallableStatement class as PreparedStatementCV does, skipping the constructors in
 * JDBCCallableStatementASM.ignoreInit. A class whose superclass the prepared-statement hook gives the
 * SQL field keeps its SQL in that field, which the inherited execute methods read; any other class
 * gets a field of its own.
 */
public class CallableStatementCV extends PreparedStatementCV {
	private String superName;

	public CallableStatementCV(ClassVisitor cv) {
		super(cv, null, null);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.superName = superName;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	protected boolean ignoreInit(String desc) {
		return JDBCCallableStatementASM.ignoreInit.contains(new Pair<String, String>(className, desc));
	}

	@Override
	protected boolean noField() {
		return JDBCPreparedStatementASM.targets.contains(superName)
				&& !JDBCPreparedStatementASM.sqlParam.containsKey(superName);
	}
}
