package valvadex.agent.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;

/** A text goes out once per hash and kind; zipped profiles arrive as gzip'ed plain frames. */
public class DataSendTest {
	static final int H = 0x7e57a6;

	@Test
	public void textOncePerKindAndZippedBatch() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		ServerSocket server = new ServerSocket(0, 5, lo);
		Configure.getInstance().server_host = lo.getHostAddress();
		Configure.getInstance().server_port = server.getLocalPort();
		server.setSoTimeout(300);
		Socket s = null;
		// A text dropped while the sender waits to retry is forgotten, so adding again sends it.
		for (int i = 0; s == null && i < 40; i++) {
			DataTextAgent.MESSAGE.add(H, "h6a-text");
			try {
				s = server.accept();
			} catch (SocketTimeoutException e) {
			}
		}
		s.setSoTimeout(8000);
		DataTextAgent.MESSAGE.add(H, "h6a-text");
		DataTextAgent.LOGIN.add(H, "h6a-text");
		ProfilePack p = new ProfilePack();
		p.transaction = new TxRecord();
		p.transaction.service = H;
		ZipProfileThread.getInstance().add(p);

		List<String> plain = new ArrayList<String>();
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] zipped = null;
		while (zipped == null) {
			int type = in.readUnsignedByte();
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			if (type == 'Z')
				zipped = b;
			else
				plain.add(new String(b, "UTF-8"));
		}
		assertEquals(1, Collections.frequency(plain, "TEXT message #" + H + " h6a-text"));
		assertEquals(1, Collections.frequency(plain, "TEXT login #" + H + " h6a-text"));

		List<String> batch = new ArrayList<String>();
		DataInputStream z = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(zipped)));
		try {
			while (true) {
				assertEquals('P', z.readUnsignedByte());
				byte[] b = new byte[z.readInt()];
				z.readFully(b);
				batch.add(new String(b, "UTF-8"));
			}
		} catch (EOFException e) {
		}
		assertEquals(1, batch.size());
		assertTrue(batch.get(0), batch.get(0).startsWith("PROFILE ") && batch.get(0).contains("service=#" + H));
		s.close();
		server.close();
	}
}
