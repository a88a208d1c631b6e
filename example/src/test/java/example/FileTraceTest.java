/*
 * Starts transactions with TxTrace and uses plain FileInputStream and FileOutputStream, then reads
 * the profile's steps for that file. The tests expect write and read steps with size, elapsed time
 * and the file's head. They also expect a step for a stream still open at endTx and a single
 * notice for opens past the step cap. A stream opened before the transaction gets no step at all.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.IProfileCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.Step;

/** The file streams, as the agent rewrote them at its start, report their opens to the transaction. */
public class FileTraceTest {

	/**
	 * Writes the text as UTF-8; called inside a transaction, this write becomes the FileWrite
	 * step.
	 */
	private static File file(String text) throws Exception {
		File f = File.createTempFile("file-trace", ".txt");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/**
	 * Keeps only MessageStepX steps whose desc starts with this file's path, so other files' steps
	 * are ignored.
	 */
	private static List<MessageStepX> steps(IProfileCollector profile, File f) {
		List<MessageStepX> out = new ArrayList<MessageStepX>();
		for (Step s : profile.getSteps())
			if (s instanceof MessageStepX && ((MessageStepX) s).desc.startsWith(f.getPath()))
				out.add((MessageStepX) s);
		return out;
	}

	@Test
	public void writeReadAndUnclosedSteps() throws Exception {
		TraceContext ctx = TxTrace.startTx("/file-test");
		// Kept before endTx so the steps can be read after the transaction closes.
		IProfileCollector profile = ctx.profile;
		File f = file("head of the file");
		FileInputStream in = new FileInputStream(f);
		in.read(new byte[64]);
		in.close();
		FileInputStream open = new FileInputStream(f);
		TxTrace.endTx(ctx, null);
		open.close();

		List<MessageStepX> s = steps(profile, f);
		assertEquals(3, s.size());
		assertEquals("FileWrite", s.get(0).title);
		// "head of the file" is 16 bytes in UTF-8, hence size 16 here and "(16 B)" in the read
		// step.
		assertEquals("16", s.get(0).attr.get("size").toString());
		assertTrue(s.get(0).attr.get("elapsed") != null);
		assertEquals("FileRead", s.get(1).title);
		// trace_filebody_enabled with the .txt postfix: the read step holds the file's head
		assertEquals(f.getPath() + " (16 B)\nhead of the file", s.get(1).desc);
		assertEquals(null, s.get(1).attr.get("unclosed"));
		assertTrue(s.get(2).desc, s.get(2).desc.contains("still open at transaction end"));
		assertEquals("true", s.get(2).attr.get("unclosed").toString());
	}

	@Test
	public void opensPastTheCapCountInOneNotice() throws Exception {
		// Written before the transaction starts, so its open doesn't count toward the cap.
		File f = file("x");
		TraceContext ctx = TxTrace.startTx("/file-cap");
		// Cap 1 with three opens: one step, then 2 counted in one notice; finally restores 100 for
		// later tests.
		ConfTrace.trace_file_step_max_count = 1;
		try {
			for (int i = 0; i < 3; i++)
				new FileInputStream(f).close();
		} finally {
			ConfTrace.trace_file_step_max_count = 100;
		}
		List<MessageStep> notices = new ArrayList<MessageStep>();
		for (Step s : ctx.profile.getSteps())
			if (s instanceof MessageStep)
				notices.add((MessageStep) s);
		TxTrace.endTx(ctx, null);
		assertEquals(1, notices.size());
		assertEquals("file opens after the first 1 were not recorded: 2", notices.get(0).desc);
	}

	@Test
	public void noTransactionNothingRecordedAndTheStreamsWork() throws Exception {
		File f = file("plain");
		// Opened outside the transaction; the read inside it must still work and leave no step.
		FileInputStream in = new FileInputStream(f);
		// a transaction that starts while the stream is open gets no step for it
		TraceContext ctx = TxTrace.startTx("/file-none");
		IProfileCollector profile = ctx.profile;
		byte[] b = new byte[5];
		assertEquals(5, in.read(b));
		TxTrace.endTx(ctx, null);
		in.close();
		assertEquals("plain", new String(b, "UTF-8"));
		assertEquals(0, steps(profile, f).size());
	}
}
