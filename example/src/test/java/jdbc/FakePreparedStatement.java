package jdbc;

/** A prepared statement (a default of the agent's hook) that gets its SQL parsed, not as a String. */
public class FakePreparedStatement {
	public static class Query {
		final String sql;

		public Query(String sql) {
			this.sql = sql;
		}
	}

	protected final Query query;

	public FakePreparedStatement(Query query) {
		this.query = query;
	}

	public boolean execute() {
		return query.sql.length() > 0;
	}
}
