/*
 * Chooses which callable-statement driver classes CallableStatementCV rewrites. The target set
 * starts from configured classes, and the constructor adds built-in names when the default flag is
 * on. reserved hands the set to the ReservedSet, and transform wraps only classes in it while DB
 * SQL hooking is enabled.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.Pair;

public class JDBCCallableStatementASM extends IASM implements Opcodes {

	// key = classname + (descriptor)
	public static HashSet<Pair<String, String>> ignoreInit = new HashSet<Pair<String, String>>();

	/**
	 * Field initializers run before the constructor body, so this set exists when the built-in
	 * names are added.
	 */
	public final HashSet<String> target = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_cstmt_classes);

	public JDBCCallableStatementASM() {
		if (!ConfHook.hook_jdbc_cstmt_default_enabled)
			return;

		target.add("org/postgresql/jdbc/PgCallableStatement");
		target.add("com/edb/jdbc/PgCallableStatement");
		// Redshift is added only when the prepared-statement default flag is also on.
		if (ConfHook.hook_jdbc_pstmt_default_enabled)
			target.add("com/amazon/redshift/jdbc/RedshiftCallableStatement");
		target.add("com/renmeno/tibero/jdbc/TbCallableStatement");
		target.add("com/renmeno/tibero/jdbc/driver/TbCallableStatementImpl");

		if (ConfHook.hook_oracle_cstmt_enabled) {
			target.add("oracle/jdbc/driver/OracleCallableStatement");
		}
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Either failed check returns cv unchanged, so the class is left as is.
		if (ConfHook.hook_dbsql_enabled == false)
			return cv;

		if (target.contains(className) == false)
			return cv;
		Logger.println("BCI", "jdbc-cstmt " + className);
		return new CallableStatementCV(cv);
	}

}
