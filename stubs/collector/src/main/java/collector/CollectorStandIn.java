// Stand-in for the collector server: prints every pack the agent sends.
package collector;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Usage: CollectorStandIn [port] (default 6100). Listens on the loopback address, a thread per
 * connection. Frames: a type byte, an int length, the payload: 'P' a pack's UTF-8 text, 'Z' gzip of
 * several 'P' frames. A text pack "TEXT kind #hash text" is remembered; every "#hash" printed later
 * shows its text, e.g. service=#1234(/orders).
 */
public class CollectorStandIn implements Runnable {
	private static final PrintStream out = newOut();
	private static final Map<Integer, String> texts = new ConcurrentHashMap<Integer, String>();
	private static final Pattern HASH = Pattern.compile("#(-?\\d+)");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6100;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		print("collector stand-in listening on " + server.getLocalSocketAddress());
		while (true) {
			Thread t = new Thread(new CollectorStandIn(server.accept()));
			t.setDaemon(true);
			t.start();
		}
	}

	private final Socket socket;

	CollectorStandIn(Socket socket) {
		this.socket = socket;
	}

	public void run() {
		print("connected: " + socket.getRemoteSocketAddress());
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			int[] type = new int[1];
			byte[] payload;
			while ((payload = frame(in, type)) != null) {
				if (type[0] == 'P') {
					pack(new String(payload, "UTF-8"));
				} else if (type[0] == 'Z') {
					zipped(payload);
				} else {
					print("unknown frame type " + type[0] + ", closing");
					break;
				}
			}
		} catch (IOException e) {
			print("read failed: " + e);
		}
		print("closed: " + socket.getRemoteSocketAddress());
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** The next frame's payload, with its type in type[0]; null at the end of the stream. */
	private static byte[] frame(DataInputStream in, int[] type) throws IOException {
		try {
			type[0] = in.readUnsignedByte();
		} catch (EOFException e) {
			return null;
		}
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);
		return payload;
	}

	private static void zipped(byte[] gz) throws IOException {
		DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(gz)));
		List<String> packs = new ArrayList<String>();
		int[] type = new int[1];
		byte[] payload;
		while ((payload = frame(in, type)) != null) {
			if (type[0] == 'P')
				packs.add(new String(payload, "UTF-8"));
		}
		synchronized (out) {
			print("zipped batch: " + packs.size() + " packs");
			for (String p : packs)
				pack(p);
		}
	}

	private static void pack(String text) {
		if (text.startsWith("TEXT ")) {
			// TEXT kind #hash text
			String[] f = text.split(" ", 4);
			if (f.length == 4 && f[2].startsWith("#")) {
				try {
					texts.put(Integer.valueOf(f[2].substring(1)), f[3]);
				} catch (NumberFormatException e) {
				}
			}
			print(text);
			return;
		}
		Matcher m = HASH.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String t = null;
			try {
				t = texts.get(Integer.valueOf(m.group(1)));
			} catch (NumberFormatException e) {
			}
			if (t != null) {
				int nl = t.indexOf('\n');
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group() + "(" + (nl < 0 ? t : t.substring(0, nl)) + ")"));
			}
		}
		m.appendTail(sb);
		print(sb.toString());
	}

	private static void print(String s) {
		synchronized (out) {
			for (String line : s.split("\n", -1))
				out.println(line);
		}
	}

	private static PrintStream newOut() {
		try {
			return new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		} catch (IOException e) {
			return System.out;
		}
	}
}
