package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renmeno.anylink.runtime.StandInMain;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** The host stand-in's classes, woven by the anylink7 module of the agent jar, route one message. */
public class AnyLinkTest {
	static ServerSocket collector;
	static DataInputStream in;

	@BeforeClass
	public static void collector() throws Exception {
		collector = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// The port is set before any transaction runs; enabling multi-trace ids lets the incoming
		// mtid show in the profiles.
		Configure.getInstance().server_port = collector.getLocalPort();
		ConfMTrace.mtid_mtrace_enabled = true;
	}

	private static String route(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is swapped so the log can be searched; finally restores it even if main throws,
		// and the captured text is echoed afterwards.
		System.setOut(new PrintStream(buf, true));
		try {
			StandInMain.main(args);
		} finally {
			System.setOut(out);
		}
		out.print(buf);
		return buf.toString();
	}

	private static List<String> profiles(int n) throws Exception {
		// Accepted on the first call and kept for every later call.
		if (in == null)
			in = new DataInputStream(collector.accept().getInputStream());
		List<String> out = new ArrayList<String>();
		// Frames other than PROFILE packs are skipped; with no socket timeout this blocks until n
		// profiles arrive.
		while (out.size() < n) {
			int type = in.readUnsignedByte();
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			String pack = new String(b, "UTF-8");
			if (type == 'P' && pack.startsWith("PROFILE"))
				out.add(pack);
		}
		return out;
	}

	@Test
	public void secondHopLinksToTheFirstAndHeadersCarryTheLink() throws Exception {
		String log = route("--text", "hello", "--biztx-id", "ORD01", "--biztx-code", "C01", "--biztx-name", "Order",
				"--w-caller", "123", "--w-mtid", "456");
		// each endpoint request carries the POID, spec and caller headers
		assertEquals(2, log.split("X-wtap-po=").length - 1);
		assertEquals(2, log.split("X-wtap-sp1=").length - 1);
		assertEquals(2, log.split("X-wtap-mst=").length - 1);
		List<String> p = profiles(2);
		// the second hop ends first: its caller is the first hop, which links to the incoming 123 ("3r")
		String second = p.get(0), first = p.get(1);
		// The txid text runs from after "txid=" up to the next space.
		String firstTxid = first.substring(first.indexOf("txid=") + 5, first.indexOf(' ', first.indexOf("txid=")));
		assertTrue(first, first.contains(" mtid=e8 ") && first.contains("caller=3r@"));
		assertTrue(second, second.contains(" mtid=e8 ") && second.contains("caller=" + firstTxid + "@"));
		for (String profile : p) {
			assertTrue(profile, profile.contains("fields={bizTxCode=C01, bizTxName=Order}"));
			assertTrue(profile, profile.contains("HTTP-CALL {url=/channel-") && profile.contains("status=200"));
		}
		// the headers going on carry the second hop's own txid
		assertFalse(log.contains("channel-2] endpointWriteProcessor type=RequestOut thread=channel-2 headers={w-caller="
				+ Long.parseLong(firstTxid, 32)));
	}

	@Test
	public void noTransactionOutsideRequestOutAndNoLinkForAZeroCaller() throws Exception {
		String log = route("--text", "hi", "--biztx-id", "ORD02", "--biztx-code", "C", "--biztx-name", "N",
				"--w-caller", "123", "--w-mtid", "456", "--type", "RequestIn");
		// The log up to channel-1's status line: as RequestIn, no X-wtap-po is written and the
		// incoming headers stay as given.
		String first = log.substring(0, log.indexOf("[channel-1] endpoint status"));
		assertFalse(log, first.contains("X-wtap-po"));
		assertTrue(log, first.contains("type=RequestIn thread=main headers={w-caller=123, w-mtid=456}"));
		// only the next channel's RequestOut context is a transaction
		profiles(1);

		// A caller of 0 is expected to leave both profiles without the incoming caller link or
		// mtid.
		route("--text", "hi", "--biztx-id", "ORD03", "--biztx-code", "C", "--biztx-name", "N", "--w-caller", "0",
				"--w-mtid", "456");
		for (String profile : profiles(2))
			assertFalse(profile, profile.contains("caller=3r@") || profile.contains(" mtid=e8 "));
	}

	@Test
	public void endpointWriteLeavesTheThreadsOwnTransactionRunning() throws Exception {
		TraceContext ctx = TxTrace.startTx("/caller");
		route("--text", "hi", "--biztx-id", "ORD04", "--biztx-code", "C", "--biztx-name", "N");
		assertSame(ctx, TraceContextManager.getLocalContext());
		TxTrace.endTx(ctx, null);
		// the next channel's transaction, then the caller's with the first hop's HTTP call in it
		assertTrue(profiles(2).get(1).contains("HTTP-CALL {url=/channel-1"));
	}
}
