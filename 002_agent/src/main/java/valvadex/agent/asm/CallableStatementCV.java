package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.util.Pair;

/**
 * Traces a JDBC CallableStatement class as PreparedStatementCV does, always with a field of its own,
 * skipping the constructors in JDBCCallableStatementASM.ignoreInit.
 */
public class CallableStatementCV extends PreparedStatementCV {

	public CallableStatementCV(ClassVisitor cv) {
		super(cv, null, null);
	}

	@Override
	protected boolean ignoreInit(String desc) {
		return JDBCCallableStatementASM.ignoreInit.contains(new Pair<String, String>(className, desc));
	}

	@Override
	protected boolean noField() {
		return false;
	}
}
