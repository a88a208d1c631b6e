package jdbc;

/** A callable statement that hands its SQL to its superclass parsed, as PostgreSQL's driver does. */
public class FakeCallableStatement extends FakePreparedStatement {
	public FakeCallableStatement(String sql) {
		super(new Query(sql));
	}
}
