package example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

/**
 * The README example: two transactions of one service that run SQL on H2 and write and read a file;
 * the second ends with an error. Run it under the agent; the profiles show at the collector.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:example");
		conn.createStatement().execute("CREATE TABLE orders(id INT PRIMARY KEY, item VARCHAR(20))");
		order(conn, 1, "apple");
		// the same id again: the insert fails and the transaction ends with that error
		order(conn, 1, "pear");
		conn.close();
		// the sender thread delivers the profiles in the background
		Thread.sleep(2000);
	}

	static void order(Connection conn, int id, String item) throws Exception {
		TraceContext ctx = TxTrace.startTx("/example/orders");
		Throwable error = null;
		FileInputStream leftOpen = null;
		try {
			PreparedStatement ps = conn.prepareStatement("INSERT INTO orders VALUES (?, ?)");
			ps.setInt(1, id);
			ps.setString(2, item);
			ps.executeUpdate();

			CallableStatement cs = conn.prepareCall("CALL 40 + 2");
			cs.execute();

			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT id, item FROM orders ORDER BY id");
			while (rs.next())
				System.out.println("order " + rs.getInt(1) + " " + rs.getString(2));
			rs.close();
			try {
				stmt.executeQuery("SELECT * FROM missing_table");
			} catch (SQLException e) {
				System.out.println("failed as expected: " + e.getMessage().split("\n")[0]);
			}

			File file = File.createTempFile("example-order", ".txt");
			file.deleteOnExit();
			FileOutputStream out = new FileOutputStream(file);
			out.write(("order " + id + " " + item + "\n").getBytes("UTF-8"));
			out.close();
			FileInputStream in = new FileInputStream(file);
			System.out.println("read " + in.read(new byte[64]) + " bytes back");
			in.close();
			// left open until the transaction ends
			leftOpen = new FileInputStream(file);
		} catch (Throwable t) {
			System.out.println("order " + id + " failed: " + t.getMessage().split("\n")[0]);
			error = t;
		} finally {
			TxTrace.endTx(ctx, error);
		}
		if (leftOpen != null)
			leftOpen.close();
	}
}
