/*
 * Runs a loopback server socket as the collector, sends two profiles with zipping on and a
 * multi-trace spec set, then parses the wire. Each frame is a type byte, a length int and that
 * many bytes. Plain frames are kept as UTF-8 text, while 'Z' frames are gunzipped and split into
 * inner 'P' frames of the same layout. The test expects the spec TEXT line exactly once and a
 * PROFILE naming the service hash.
 */
package valvadex.agent.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.util.HashUtil;

/** Profiles sent zipped, with the agent's own spec text once: what the collector gets. */
public class DataSendTest {
	/**
	 * Service hash written into each profile and looked for in the received text.
	 */
	static final int H = 0x7e57a6;

	@Test
	public void zippedProfilesAndTheOwnSpecTextOnce() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		// Port 0 takes any free port, bound to loopback with backlog 5; Configure gets that port
		// before any profile is sent.
		ServerSocket server = new ServerSocket(0, 5, lo);
		Configure.getInstance().server_host = lo.getHostAddress();
		Configure.getInstance().server_port = server.getLocalPort();
		ConfTrace.trace_zip_enabled = true;
		ConfMTrace.mtrace_spec = "billing-v9";
		ConfMTrace.mtrace_spec_hash = HashUtil.hash("billing-v9");
		for (int i = 0; i < 2; i++) {
			ProfilePack p = new ProfilePack();
			p.transaction = new TxRecord();
			p.transaction.service = H;
			p.transaction.elapsed = 100000;
			DataProfileAgent.sendProfile(new TraceContext(1), p, false);
		}
		// Both accept and reads give up after 8 seconds instead of blocking forever when nothing
		// arrives.
		server.setSoTimeout(8000);
		Socket s = server.accept();
		s.setSoTimeout(8000);

		List<String> plain = new ArrayList<String>();
		List<String> batch = new ArrayList<String>();
		DataInputStream in = new DataInputStream(s.getInputStream());
		// Only unzipped profiles end the loop; plain frames such as the spec text are collected on
		// the way.
		while (batch.size() < 2) {
			int type = in.readUnsignedByte();
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			if (type != 'Z') {
				plain.add(new String(b, "UTF-8"));
				continue;
			}
			DataInputStream z = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(b)));
			try {
				// The end of the gunzipped batch surfaces as EOFException, which ends this inner
				// loop normally.
				while (true) {
					assertEquals('P', z.readUnsignedByte());
					byte[] f = new byte[z.readInt()];
					z.readFully(f);
					batch.add(new String(f, "UTF-8"));
				}
			} catch (EOFException e) {
			}
		}
		assertEquals(plain.toString(), 1,
				Collections.frequency(plain, "TEXT mtrace_spec #" + ConfMTrace.mtrace_spec_hash + " billing-v9"));
		assertTrue(batch.get(1), batch.get(1).startsWith("PROFILE ") && batch.get(1).contains("service=#" + H));
		s.close();
		server.close();
	}
}
