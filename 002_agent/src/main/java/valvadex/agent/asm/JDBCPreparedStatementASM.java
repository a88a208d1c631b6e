/*
 * Picks the prepared-statement driver classes that PreparedStatementCV rewrites, and keeps shared
 * per-class data for it. The static tables are filled once when the class loads. Each constructor
 * rebuilds the static noField set and publishes its own target set through the static targets
 * field. reserved passes target to the ReservedSet, and transform wraps a matching class, giving
 * PreparedStatementCV that class's sqlParam entry.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.Pair;

public class JDBCPreparedStatementASM extends IASM implements Opcodes {
	/**
	 * Maps an internal class name to a field type descriptor; transform looks it up per class, so
	 * classes missing here get null.
	 */
	public static HashMap<String, String> sqlParam = new HashMap<String, String>();
	public static HashSet<Pair<String, String>> ignoreInit;
	static {
		sqlParam.put("com/ibm/as400/access/AS400JDBCPreparedStatement", "Lcom/ibm/as400/access/JDSQLStatement;");
		// Holds pairs of class name and constructor descriptor for three MySQL driver classes,
		// each constructor taking a connection and a String.
		ignoreInit = new HashSet<Pair<String, String>>();
		ignoreInit.add(new Pair<String, String>("com/mysql/jdbc/PreparedStatement",
				"(Lcom/mysql/jdbc/MySQLConnection;Ljava/lang/String;)V"));
		ignoreInit.add(new Pair<String, String>("com/mysql/cj/jdbc/PreparedStatement",
				"(Lcom/mysql/cj/api/jdbc/JdbcConnection;Ljava/lang/String;)V"));
		ignoreInit.add(new Pair<String, String>("com/mysql/cj/jdbc/ClientPreparedStatement",
				"(Lcom/mysql/cj/jdbc/JdbcConnection;Ljava/lang/String;)V"));
	}

	/** The last constructed instance's target, for CallableStatementCV. */
	public static HashSet<String> targets = new HashSet<String>();

	public JDBCPreparedStatementASM() {
		// Assigns the same set object, so the names added below are visible through targets too; a
		// later instance replaces it.
		targets = target;
		// noField is static and shared, so it is cleared before refilling; without this, each new
		// instance would add onto the previous instance's entries.
		noField.clear();
		noField.addAll(HookingSet.getHookingClassSet(ConfHook.hook_jdbc_pstmt_nofield_classes));

		// With the default flag off, target and noField hold only configured classes.
		if (ConfHook.hook_jdbc_pstmt_default_enabled == false)
			return;
		target.add("org/mariadb/jdbc/AbstractMariaDbPrepareStatement");
		target.add("org/mariadb/jdbc/MySQLServerSidePreparedStatement");
		target.add("org/mariadb/jdbc/MySQLPreparedStatement");
		target.add("org/mariadb/jdbc/MariaDbClientPreparedStatement");
		target.add("org/mariadb/jdbc/MariaDbServerPreparedStatement");

		target.add("org/mariadb/jdbc/AbstractPrepareStatement");
		target.add("org/mariadb/jdbc/BasePrepareStatement");
		target.add("org/mariadb/jdbc/MariaDbPreparedStatementClient");
		target.add("org/mariadb/jdbc/MariaDbPreparedStatementServer");

		target.add("org/mariadb/jdbc/ClientSidePreparedStatement");
		target.add("org/mariadb/jdbc/BasePreparedStatement");
		target.add("org/mariadb/jdbc/ClientPreparedStatement");
		target.add("org/mariadb/jdbc/ServerPreparedStatement");

		target.add("com/mysql/jdbc/PreparedStatement");
		target.add("com/mysql/cj/jdbc/PreparedStatement");
		target.add("com/mysql/jdbc/ServerPreparedStatement");
		target.add("com/mysql/cj/jdbc/ServerPreparedStatement");
		target.add("com/mysql/cj/jdbc/ClientPreparedStatement");

		target.add("software/aws/rds/jdbc/mysql/shading/com/mysql/cj/jdbc/ClientPreparedStatement");
		target.add("software/aws/rds/jdbc/mysql/shading/com/mysql/cj/jdbc/ServerPreparedStatement");

		// Left out of the defaults unless the Oracle prepared-statement flag is set.
		if (ConfHook.hook_oracle_pstmt_enabled) {
			target.add("oracle/jdbc/driver/OraclePreparedStatement");
		}
		target.add("org/apache/derby/impl/jdbc/EmbedPreparedStatement");
		target.add("org/apache/derby/client/am/PreparedStatement");
		target.add("net/sourceforge/jtds/jdbc/JtdsPreparedStatement");

		target.add("bmt/jdbc/FakePreparedStatement");
		target.add("jdbc/FakePreparedStatement");
		target.add("jdbc/FakePreparedStatement2");
		target.add("com/microsoft/sqlserver/jdbc/SQLServerPreparedStatement");

		target.add("org/hsqldb/jdbc/JDBCPreparedStatement");
		target.add("cubrid/jdbc/driver/CUBRIDPreparedStatement");

		target.add("org/postgresql/jdbc2/AbstractJdbc2Statement");
		target.add("org/postgresql/jdbc/PgPreparedStatement");
		target.add("com/edb/jdbc/PgPreparedStatement");
		target.add("com/edb/jdbc2/AbstractJdbc2Statement");
		target.add("com/amazon/redshift/jdbc/RedshiftPreparedStatement");

		target.add("Altibase5/jdbc/driver/ABPreparedStatement");
		target.add("Altibase/jdbc/driver/AltibasePreparedStatement");
		target.add("Altibase/jdbc/driver/ABPreparedStatement");
		target.add("com/ibm/as400/access/AS400JDBCPreparedStatement");
		target.add("com/informix/jdbc/IfxPreparedStatement");
		target.add("com/renmeno/tibero/jdbc/TbPreparedStatement");
		target.add("com/renmeno/tibero/jdbc/driver/TbPreparedStatementImpl");

		target.add("org/h2/jdbc/JdbcPreparedStatement");
		target.add("com/sybase/jdbc2/jdbc/SybPreparedStatement");
		target.add("com/sybase/jdbc4/jdbc/SybPreparedStatement");

		// Each default noField name is also added to target above, for example
		// com/mysql/jdbc/ServerPreparedStatement.
		noField.add("jdbc/FakePreparedStatement2");
		noField.add("com/mysql/jdbc/ServerPreparedStatement");
		noField.add("com/mysql/cj/jdbc/ServerPreparedStatement");

		noField.add("org/mariadb/jdbc/MariaDbClientPreparedStatement");
		noField.add("org/mariadb/jdbc/MariaDbServerPreparedStatement");

		noField.add("org/mariadb/jdbc/MariaDbPreparedStatementClient");
		noField.add("org/mariadb/jdbc/MariaDbPreparedStatementServer");

		noField.add("org/mariadb/jdbc/ClientSidePreparedStatement");
		noField.add("org/mariadb/jdbc/ClientPreparedStatement");
		noField.add("org/mariadb/jdbc/ServerPreparedStatement");

		noField.add("software/aws/rds/jdbc/mysql/shading/com/mysql/cj/jdbc/ServerPreparedStatement");
	}

	/**
	 * Written after the constructor, but as an instance initializer it is assigned before the
	 * constructor body runs, so target is never null there.
	 */
	public final HashSet<String> target = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_pstmt_classes);
	/**
	 * Static initializers run in text order, but the class is fully initialised before any
	 * constructor runs, so noField exists by then.
	 */
	public static final HashSet<String> noField = new HashSet<String>();

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Both checks must pass; otherwise cv is returned and the class is left untouched.
		if (ConfHook.hook_dbsql_enabled == false)
			return cv;

		if (target.contains(className) == false)
			return cv;

		Logger.println("BCI", "jdbc-pstmt " + className);

		// For example, com/ibm/as400/access/AS400JDBCPreparedStatement gets
		// "Lcom/ibm/as400/access/JDSQLStatement;", while org/h2/jdbc/JdbcPreparedStatement gets
		// null.
		return new PreparedStatementCV(cv, JDBCPreparedStatementASM.sqlParam.get(className), className);
	}
}
