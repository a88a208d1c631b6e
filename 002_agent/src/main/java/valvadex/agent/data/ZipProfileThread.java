package valvadex.agent.data;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import valvadex.agent.Logger;
import valvadex.lang.pack.ProfilePack;

/**
 * Batches profiles (up to MAX_BATCH, or those that arrive within WAIT_MS of the first), gzips the
 * batch and sends it as one zipped frame. A full queue drops the profile.
 */
public class ZipProfileThread extends Thread {
	private static final int MAX_BATCH = 100;
	private static final long WAIT_MS = 1000;
	private static ZipProfileThread instance;

	public static synchronized ZipProfileThread getInstance() {
		if (instance == null) {
			instance = new ZipProfileThread();
			instance.setName("valvadex-zip-profile");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private final ArrayBlockingQueue<ProfilePack> queue = new ArrayBlockingQueue<ProfilePack>(1000);

	public void add(ProfilePack p) {
		queue.offer(p);
	}

	public void run() {
		ArrayList<ProfilePack> batch = new ArrayList<ProfilePack>();
		while (true) {
			try {
				batch.add(queue.take());
				long end = System.currentTimeMillis() + WAIT_MS;
				while (batch.size() < MAX_BATCH) {
					ProfilePack p = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
					if (p == null)
						break;
					batch.add(p);
				}
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bo));
				for (int i = 0; i < batch.size(); i++)
					DataPackSender.writeFrame(out, DataPackSender.PLAIN, DataPackSender.text(batch.get(i)));
				out.close();
				DataPackSender.sendZipped(bo.toByteArray());
			} catch (Throwable t) {
				Logger.println("ZipProfileThread", 10, t.toString());
			}
			batch.clear();
		}
	}
}
