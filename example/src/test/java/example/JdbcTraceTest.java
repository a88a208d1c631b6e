/*
 * Checks that JDBC calls on an in-memory H2 database, and on fake statement classes that get their
 * SQL wrapped in a query object, are recorded as SQL steps of a trace transaction. start() opens a
 * fresh connection and starts a transaction before each test, end() ends it and closes the
 * connection, and each test reads its steps through sqlSteps(). The assertions rely on the steps
 * being recorded in call order.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;

/** H2's statement and result set classes, as the agent (-javaagent) rewrote them, report to the transaction. */
public class JdbcTraceTest {
	private Connection conn;
	private TraceContext ctx;

	@Before
	public void start() throws Exception {
		// An unnamed in-memory H2 database is private to this connection and is dropped when it
		// closes, so each test starts with an empty table t.
		conn = DriverManager.getConnection("jdbc:h2:mem:");
		conn.createStatement().execute("create table t(id int)");
		// The table is created before the transaction starts, so the step counts the tests assert
		// cover only their own statements.
		ctx = TxTrace.startTx("/jdbc-test");
	}

	@After
	public void end() throws Exception {
		TxTrace.endTx(ctx, null);
		conn.close();
	}

	private List<SqlStepX> sqlSteps() {
		List<SqlStepX> out = new ArrayList<SqlStepX>();
		for (Step s : ctx.profile.getSteps())
			if (s instanceof SqlStepX)
				out.add((SqlStepX) s);
		// Cross-checks the collected steps against the context's own SQL counter, and requires
		// ctx.sql to be null once every call has returned.
		assertEquals(out.size(), ctx.sql_count);
		assertNull(ctx.sql);
		return out;
	}

	@Test
	public void statementStepsTakeTheSqlArgumentAndTheError() throws Exception {
		Statement st = conn.createStatement();
		st.executeUpdate("insert into t values (1)");
		try {
			st.executeQuery("select * from missing");
			fail();
		} catch (SQLException e) {
			// the driver's own exception still reaches the caller
		}
		List<SqlStepX> s = sqlSteps();
		assertEquals(2, s.size());
		assertEquals("insert into t values (1)", s.get(0).sql);
		assertNull(s.get(0).error);
		assertEquals("select * from missing", s.get(1).sql);
		// The error text is also the failure message. It names the table in upper case because H2
		// upper-cases unquoted identifiers.
		assertTrue(s.get(1).error, s.get(1).error.contains("MISSING"));
	}

	@Test
	public void preparedStepsTakeTheSqlTheStatementWasCreatedWith() throws Exception {
		PreparedStatement ps = conn.prepareStatement("insert into t values (?)");
		ps.setInt(1, 1);
		ps.executeUpdate();
		ps.setInt(1, 2);
		ps.addBatch();
		// executeBatch yields a step of its own, so one executeUpdate and one batch give two
		// steps, each with the SQL text rather than the bound values.
		ps.executeBatch();
		List<SqlStepX> s = sqlSteps();
		assertEquals(2, s.size());
		assertEquals("insert into t values (?)", s.get(0).sql);
		assertEquals("insert into t values (?)", s.get(1).sql);
	}

	@Test
	public void callableStepsCountANestedCallOnceAndTakeTheirSql() throws Exception {
		CallableStatement cs = conn.prepareCall("call 40 + 2");
		cs.execute();
		// its executeUpdate calls the traced execute methods of its superclass
		cs.executeUpdate();
		// its superclass takes the SQL parsed; the inherited execute still reports it
		new jdbc.FakeCallableStatement("{? = call upper(?)}").execute();
		List<SqlStepX> s = sqlSteps();
		// There are three steps: execute, executeUpdate, and the fake's execute. executeUpdate
		// gives one step although it runs the traced superclass execute.
		assertEquals(3, s.size());
		assertEquals("call 40 + 2", s.get(1).sql);
		assertEquals("{? = call upper(?)}", s.get(2).sql);
	}

	@Test
	public void resultSetCountsTheRowsNextGave() throws Exception {
		conn.createStatement().executeUpdate("insert into t values (1), (2), (3)");
		ResultSet rs = conn.createStatement().executeQuery("select id from t");
		while (rs.next())
			;
		rs = conn.prepareStatement("select id from t where id > 1").executeQuery();
		while (rs.next())
			;
		// Expected 5: the first query yields ids 1, 2 and 3, and the second yields 2 and 3. The
		// final next() that returns false adds nothing.
		assertEquals(5, ctx.rs_count);
	}
}
