/*
 * Selects the result-set driver classes that ResultSetCV rewrites. The target set begins with
 * configured classes. The constructor adds built-in names written with dots, which add turns into
 * slash form. reserved passes the set to the ReservedSet, and transform wraps matching classes,
 * also giving ResultSetCV the whole target set.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class JDBCResultSetASM extends IASM implements Opcodes {

	/**
	 * Initialised before the constructor body, so add can write into it.
	 */
	public final HashSet<String> target = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_rs_classes);
	public JDBCResultSetASM() {

		// When off, only the configured classes stay in target.
		if (ConfHook.hook_jdbc_rs_default_enabled == false)
			return;
		add(target, "org.mariadb.jdbc.MySQLResultSet");

		// The Oracle result-set classes are added only if their own flag is set as well.
		if (ConfHook.hook_oracle_rs_enabled) {
			add(target, "oracle.jdbc.driver.OracleResultSetImpl");
			add(target, "oracle.jdbc.driver.InsensitiveScrollableResultSet");
			add(target, "oracle.jdbc.driver.SensitiveScrollableResultSet");
		}
		add(target, "com.mysql.jdbc.ResultSetImpl");
		add(target, "com.mysql.cj.jdbc.result.ResultSetImpl");

		add(target, "org.postgresql.jdbc2.AbstractJdbc2ResultSet");

		add(target, "org.apache.derby.impl.jdbc.EmbedResultSet");
		add(target, "org.apache.derby.client.am.ResultSet");

		add(target, "bmt.jdbc.FakeResultSet");
		add(target, "jdbc.FakeResultSet");

		add(target, "net.sourceforge.jtds.jdbc.JtdsResultSet");
		add(target, "com.microsoft.sqlserver.jdbc.SQLServerResultSet");
		add(target, "com.renmeno.tibero.jdbc.TbResultSet");

		add(target, "org.hsqldb.jdbc.JDBCResultSet");
		add(target, "cubrid.jdbc.driver.CUBRIDResultSet");
		add(target, "org.mariadb.jdbc.MariaDbResultSet");
		add(target, "org.mariadb.jdbc.internal.queryresults.resultset.MariaSelectResultSet");
		add(target, "software.aws.rds.jdbc.mysql.shading.com.mysql.cj.jdbc.result.ResultSetImpl");

		add(target, "org.mariadb.jdbc.client.result.Result");
		add(target, "org.mariadb.jdbc.client.result.CompleteResult");
		add(target, "org.mariadb.jdbc.client.result.StreamingResult");
		add(target, "org.mariadb.jdbc.internal.com.read.resultset.SelectResultSet");

		add(target, "org.postgresql.jdbc.PgResultSet");
		add(target, "com.edb.jdbc.PgResultSet");
		add(target, "com.amazon.redshift.jdbc.RedshiftResultSet");

		add(target, "com.ibm.as400.access.AS400JDBCResultSet");
		add(target, "com.informix.jdbc.IfxResultSet");
		
		add(target, "Altibase.jdbc.driver.AltibaseResultSet");
		add(target, "Altibase.jdbc.driver.ABResultSet");
		add(target, "Altibase5.jdbc.driver.ABResultSet");

		// TbResultSet was already added above; the HashSet keeps one copy, so the repeat changes
		// nothing.
		add(target, "com.renmeno.tibero.jdbc.TbResultSet");
		add(target, "com.renmeno.tibero.jdbc.driver.TbResultSetBase");

		add(target, "org.h2.jdbc.JdbcResultSet");
		add(target, "com.sybase.jdbc2.jdbc.SybResultSet");
		add(target, "com.sybase.jdbc4.jdbc.SybResultSet");
	}

	/**
	 * Converts a dotted name to the slash form that transform compares against, e.g.
	 * "org.h2.jdbc.JdbcResultSet" becomes "org/h2/jdbc/JdbcResultSet".
	 */
	protected void add(HashSet<String> target, String className) {
		target.add(className.replace('.', '/'));
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Returning cv unchanged leaves the class without instrumentation when DB hooking is off
		// or the class is not a target.
		if (ConfHook.hook_dbsql_enabled == false)
			return cv;

		if (target.contains(className) == false)
			return cv;

		Logger.println("BCI", "jdbc-rs " + className);
		return new ResultSetCV(cv, target);
	}
}
