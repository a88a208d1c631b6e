package valvadex.agent.data;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.pack.TextPack;

/**
 * Sends packs to the collector at server_host:server_port from one daemon thread. The caller never
 * waits: a full queue, a failed connection or a failed write drops the pack, and the connection is
 * tried again later. Frames: a type byte, an int length, the payload. 'P' (plain): the pack's text
 * in UTF-8. 'Z' (zipped): gzip of several plain frames.
 */
public class DataPackSender extends Thread {
	static final byte PLAIN = 'P', ZIPPED = 'Z';
	private static final long RETRY_MS = 3000;

	private static final ArrayBlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(2048);
	private static DataPackSender thread;

	public static void send(Object pack) {
		offer(pack);
	}

	/** A gzip'ed batch of plain frames, sent as one zipped frame. */
	static void sendZipped(byte[] gz) {
		offer(gz);
	}

	private static void offer(Object p) {
		if (p == null)
			return;
		if (thread == null)
			start0();
		if (!queue.offer(p))
			dropped(p);
	}

	private static synchronized void start0() {
		if (thread == null) {
			thread = new DataPackSender();
			thread.setName("valvadex-sender");
			thread.setDaemon(true);
			thread.start();
		}
	}

	static void writeFrame(DataOutputStream out, byte type, byte[] payload) throws IOException {
		out.writeByte(type);
		out.writeInt(payload.length);
		out.write(payload);
	}

	static byte[] text(Object pack) throws IOException {
		return pack.toString().getBytes("UTF-8");
	}

	private static void dropped(Object p) {
		if (p instanceof TextPack)
			DataTextAgent.dropped((TextPack) p);
	}

	private Socket socket;
	private DataOutputStream out;
	private long nextTry;

	public void run() {
		while (true) {
			Object p;
			try {
				p = queue.take();
			} catch (InterruptedException e) {
				continue;
			}
			if (out == null && System.currentTimeMillis() >= nextTry)
				connect();
			if (out == null) {
				dropped(p);
				continue;
			}
			try {
				if (p instanceof byte[])
					writeFrame(out, ZIPPED, (byte[]) p);
				else
					writeFrame(out, PLAIN, text(p));
				if (queue.isEmpty())
					out.flush();
			} catch (Throwable t) {
				Logger.println("DataPackSender", 10, "send failed: " + t);
				close();
				dropped(p);
			}
		}
	}

	private void connect() {
		Configure conf = Configure.getInstance();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(conf.server_host, conf.server_port), 3000);
			s.setTcpNoDelay(true);
			socket = s;
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 8192));
			Logger.println("DataPackSender", "connected to collector " + conf.server_host + ":" + conf.server_port);
		} catch (Throwable t) {
			nextTry = System.currentTimeMillis() + RETRY_MS;
			Logger.println("DataPackSender", 30, "no collector at " + conf.server_host + ":" + conf.server_port + ": " + t);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private void close() {
		try {
			socket.close();
		} catch (Throwable t) {
		}
		socket = null;
		out = null;
	}
}
