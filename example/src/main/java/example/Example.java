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
 * The README example: one transaction that runs SQL on H2 and reads and writes a file. Run it under
 * the agent; its profile shows at the collector.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		TraceContext ctx = TxTrace.startTx("/example/orders");
		Throwable error = null;
		FileInputStream leftOpen = null;
		try {
			Connection conn = DriverManager.getConnection("jdbc:h2:mem:example");
			Statement stmt = conn.createStatement();
			stmt.execute("CREATE TABLE orders(id INT PRIMARY KEY, item VARCHAR(20))");
			stmt.executeUpdate("INSERT INTO orders VALUES (1, 'apple')");

			PreparedStatement ps = conn.prepareStatement("INSERT INTO orders VALUES (?, ?)");
			ps.setInt(1, 2);
			ps.setString(2, "pear");
			ps.executeUpdate();

			CallableStatement cs = conn.prepareCall("CALL 40 + 2");
			cs.execute();

			ResultSet rs = stmt.executeQuery("SELECT id, item FROM orders ORDER BY id");
			while (rs.next())
				System.out.println("order " + rs.getInt(1) + " " + rs.getString(2));
			rs.close();

			try {
				stmt.executeQuery("SELECT * FROM missing_table");
			} catch (SQLException e) {
				System.out.println("failed as expected: " + e.getMessage().split("\n")[0]);
			}
			conn.close();

			File file = File.createTempFile("example-order", ".txt");
			file.deleteOnExit();
			FileOutputStream out = new FileOutputStream(file);
			out.write("order 1 apple\norder 2 pear\n".getBytes("UTF-8"));
			out.close();
			FileInputStream in = new FileInputStream(file);
			byte[] buf = new byte[64];
			System.out.println("read " + in.read(buf) + " bytes back");
			in.close();
			// left open until the transaction ends
			leftOpen = new FileInputStream(file);
		} catch (Throwable t) {
			error = t;
		} finally {
			TxTrace.endTx(ctx, error);
		}
		if (leftOpen != null)
			leftOpen.close();
		// the sender thread delivers the profile in the background
		Thread.sleep(2000);
	}
}
