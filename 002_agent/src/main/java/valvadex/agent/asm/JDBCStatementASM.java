/*
 * Selects the plain Statement driver classes that StatementCV rewrites. The target set starts from
 * the configured class list. When the default flag is on, the constructor adds built-in internal
 * names. reserved passes the set to the ReservedSet, and transform wraps a class only if DB SQL
 * hooking is enabled and the class is in the set.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class JDBCStatementASM extends IASM implements Opcodes {
	public JDBCStatementASM() {

		// With the default flag off, target holds only the configured classes.
		if (ConfHook.hook_jdbc_stmt_default_enabled == false)
			return;
		target.add("org/mariadb/jdbc/MySQLStatement");

		// The Oracle statement class is included only when its separate flag is set.
		if (ConfHook.hook_oracle_stmt_enabled)
			target.add("oracle/jdbc/driver/OracleStatement");

		target.add("com/mysql/jdbc/StatementImpl");
		target.add("com/mysql/cj/jdbc/StatementImpl");
		target.add("org/apache/derby/impl/jdbc/EmbedStatement");
		target.add("org/apache/derby/client/am/Statement");
		target.add("bmt/jdbc/FakeStatement");
		target.add("jdbc/FakeStatement");
		target.add("net/sourceforge/jtds/jdbc/JtdsStatement");
		target.add("com/microsoft/sqlserver/jdbc/SQLServerStatement");

		target.add("com/renmeno/tibero/jdbc/TbStatement");
		target.add("org/hsqldb/jdbc/JDBCStatement");
		target.add("cubrid/jdbc/driver/CUBRIDStatement");
		target.add("org/mariadb/jdbc/MariaDbStatement");

		target.add("org/mariadb/jdbc/Statement");
		target.add("org/postgresql/jdbc/PgStatement");
		target.add("com/edb/jdbc/PgStatement");
		target.add("com/amazon/redshift/jdbc/RedshiftStatementImpl");

		target.add("com/ibm/as400/access/AS400JDBCStatement");
		target.add("com/informix/jdbc/IfxStatement");
		target.add("Altibase/jdbc/driver/AltibaseStatement");
		target.add("Altibase/jdbc/driver/ABRStatement");
		target.add("Altibase5/jdbc/driver/ABStatement");
		// Already added above; the set ignores the duplicate.
		target.add("com/renmeno/tibero/jdbc/TbStatement");
		target.add("com/renmeno/tibero/jdbc/driver/TbStatement");

		target.add("org/h2/jdbc/JdbcStatement");
		target.add("com/sybase/jdbc2/jdbc/SybStatement");
		target.add("com/sybase/jdbc4/jdbc/SybStatement");

	}

	/**
	 * Though written after the constructor, this initializer runs before the constructor body, so
	 * target is ready for the adds there.
	 */
	public final HashSet<String> target = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_stmt_classes);

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_dbsql_enabled == false)
			return cv;

		if (target.contains(className) == false)
			return cv;

		Logger.println("BCI", "jdbc-stmt " + className);
		// Reached only for target classes while hooking is on; every other class gets the original
		// cv back.
		return new StatementCV(cv);
	}
}
