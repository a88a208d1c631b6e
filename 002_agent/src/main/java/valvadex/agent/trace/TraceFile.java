package valvadex.agent.trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;

/**
 * File IO step marker.
 *
 * <ul>
 *     <li>{@link #openReadFile} / {@link #openWriteFile} (call <em>before</em> the native call)</li>
 *     <li>{@link #openedFile} (call <em>after</em> the native call succeeded)</li>
 *     <li>{@link #closeFile}</li>
 * </ul>
 *
 * <p>State is held per-trace in {@link TraceContext#fileSteps}, a pending entry plus
 * recorded step list bounded by {@link ConfTrace#trace_file_step_max_count}. Only the
 * most recently opened file is held in {@code pending}.
 */
public class TraceFile {

    /** Suffix on a file-step desc when the stream was never closed within the open trace. */
    static final String STILL_OPEN = "still open at transaction end";

    /**
     * These are lazily computed, with 0 meaning not yet computed. Each text is added to
     * DataTextAgent.MESSAGE the first time its hash is computed.
     */
    private static int FILE_READ_OPEN;
    private static int FILE_WRITE_OPEN;
    private static int FILE_STEP_LIMIT;

    // ========== Open (call BEFORE the native call), Close ==========

    public static void openWriteFile(Object file, Object stream) {
        open(file, stream, true);
    }

    public static void openReadFile(Object file, Object stream) {
        open(file, stream, false);
    }

    public static void closeFile(Object stream) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null || ctx.fileSteps == null || ctx.disable_file_trace)
            return;
        try {
            // Only opens confirmed by openedFile with a non-null path are in the table, so other
            // streams return here.
            FileStepTable.Entry e = ctx.fileSteps.find(stream);
            if (e == null)
                return;
            // A written file's size only settles after writing, so it is measured at close. Read
            // sizes are taken at open.
            if (e.write && ConfTrace.trace_file_length_enabled)
                e.size = profileFileLength(e.path);
            finish(e, ctx.getElapsedTime() - e.step.start_time, false);
            ctx.fileSteps.drop(e);
        } catch (Throwable t) {
            Logger.println("TraceFile", 10, "file close step " + t);
        }
    }

    public static void endTransaction(TraceContext ctx, int txElapsed) {
        FileStepTable table = ctx.fileSteps;
        if (table == null)
            return;
        try {
            FileStepTable.Entry e;
            // The loop ends only if drop removes the entry that any returned. An exception stops
            // the drain and leaves the remaining entries.
            while ((e = table.any()) != null) {
                if (e.write && ConfTrace.trace_file_length_enabled)
                    e.size = profileFileLength(e.path);
                // A stream still open at transaction end gets elapsed up to the transaction end
                // plus the unclosed marker. A stream closed without a closeFile match only gets
                // its size.
                if (stillOpen(e.stream)) {
                    finish(e, txElapsed - e.step.start_time, true);
                } else if (e.size > 0) {
                    sizeOnly(e);
                }
                table.drop(e);
            }
        } catch (Throwable t) {
            Logger.println("TraceFile", 10, "file step at transaction end " + t);
        }
    }

    private static void open(Object file, Object stream, boolean write) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null || ctx.disable_file_trace)
            return;
        try {
            FileStepTable table = ctx.fileSteps;
            if (table == null) {
                table = new FileStepTable();
                ctx.fileSteps = table;
            }
            // The cap counts confirmed opens, since recorded grows in openedFile. Past the cap no
            // pending entry is created, so openedFile ignores the stream.
            if (table.recorded >= ConfTrace.trace_file_step_max_count) {
                dropped(ctx, table);
                return;
            }
            FileStepTable.Entry e = new FileStepTable.Entry();
            e.stream = stream;
            e.write = write;
            // Profile attributes (contents preview / size) before the step is created
            // so its desc reflects them.
            if (file == null) {
                // With no file there is no path, so the step is still recorded but never tracked
                // for close or size.
                e.desc = write ? "null" : "noname";
            } else {
                e.path = file.toString();
                if (!write && ConfTrace.trace_filebody_enabled)
                    e.desc = profileFileContent(ctx, e.path);
                else
                    e.desc = e.path;
                if (!write && ConfTrace.trace_file_length_enabled)
                    e.size = profileFileLength(e.path);
            }
            e.step = newStep(ctx, e);
            // Held as pending until openedFile() confirms the native open succeeded.
            table.pending = e;
        } catch (Throwable t) {
            Logger.println("TraceFile", 10, "file open step " + t);
        }
    }

    // ========== Opened (call AFTER the native call) ==========

    /**
     * Called after the native file-open succeeded. Adds the step (carrying the file name /
     * content preview) to the trace profile and tracks the stream for leak/size handling.
     */
    public static void openedFile(Object stream) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null || ctx.fileSteps == null || ctx.disable_file_trace)
            return;
        FileStepTable table = ctx.fileSteps;
        FileStepTable.Entry e = table.pending;
        // The pending entry is matched by stream identity. A different stream means the entry
        // belongs to another open.
        if (e == null || e.stream != stream)
            return;
        // Pending is cleared before recording, so a failure below cannot record the step twice.
        table.pending = null;
        try {
            table.recorded++;
            e.step.index = -1;
            if (e.path != null)
                table.add(e);
            ctx.profile.add(e.step);
        } catch (Throwable t) {
            Logger.println("TraceFile", 10, "file opened step " + t);
        }
    }

    // ========== Step creation / finishing / capped step ==========

    private static Step newStep(TraceContext ctx, FileStepTable.Entry e) {
        // A read size known at open shows up in the desc right away. A write size is added later
        // by finish or sizeOnly.
        String desc = withSuffix(e.desc, e.size, null);
        if (ConfTrace.trace_file_step_legacy_enabled) {
            MessageStep m = new MessageStep();
            m.start_time = ctx.getElapsedTime();
            m.hash = e.write ? fileWriteOpenHash() : fileReadOpenHash();
            m.desc = desc;
            return m;
        }
        MessageStepX x = new MessageStepX();
        x.start_time = ctx.getElapsedTime();
        x.title = e.write ? "FileWrite" : "FileRead";
        x.desc = desc;
        MapValue attr = new MapValue();
        attr.put(MessageAttributeConstant.TYPE, MessageAttributeConstant.FILE);
        if (e.size > 0)
            attr.put(MessageAttributeConstant.SIZE, e.size);
        x.attr = attr;
        return x;
    }

    private static void finish(FileStepTable.Entry e, int elapsed, boolean stillOpen) {
        // A negative elapsed is clamped to 0.
        if (elapsed < 0)
            elapsed = 0;
        String desc = withSuffix(e.desc, e.size, stillOpen ? STILL_OPEN : null);
        if (e.step instanceof MessageStepX) {
            MessageStepX x = (MessageStepX) e.step;
            // The attribute map is copied and then replaced, never mutated in place.
            MapValue attr = x.attr == null ? new MapValue() : new MapValue(x.attr);
            attr.put(MessageAttributeConstant.ELAPSED, elapsed);
            if (e.size > 0)
                attr.put(MessageAttributeConstant.SIZE, e.size);
            if (stillOpen)
                attr.put(MessageAttributeConstant.UNCLOSED, true);
            x.desc = desc;
            x.attr = attr;
        } else {
            // Legacy steps carry elapsed in time and show size only in the desc.
            MessageStep m = (MessageStep) e.step;
            m.desc = desc;
            m.time = elapsed;
        }
    }

    /** Set size-only (no unclosed) on a finished step — stream closed in time, size known. */
    private static void sizeOnly(FileStepTable.Entry e) {
        String desc = withSuffix(e.desc, e.size, null);
        if (e.step instanceof MessageStepX) {
            MessageStepX x = (MessageStepX) e.step;
            MapValue attr = x.attr == null ? new MapValue() : new MapValue(x.attr);
            attr.put(MessageAttributeConstant.SIZE, e.size);
            x.desc = desc;
            x.attr = attr;
        } else {
            ((MessageStep) e.step).desc = desc;
        }
    }

    /** The recording cap was hit — count and keep a single "limit" notice step. */
    private static void dropped(TraceContext ctx, FileStepTable table) {
        table.dropped++;
        // A single notice step is kept and its desc is rewritten with the running count. For
        // example, with a cap of 100 and a third dropped open: "file opens after the first 100
        // were not recorded: 3".
        String desc = "file opens after the first " + ConfTrace.trace_file_step_max_count
                + " were not recorded: " + table.dropped;
        if (table.limitStep == null) {
            MessageStep m = new MessageStep();
            m.start_time = ctx.getElapsedTime();
            m.hash = fileStepLimitHash();
            m.desc = desc;
            table.limitStep = m;
            ctx.profile.add(m);
        } else {
            table.limitStep.desc = desc;
        }
    }

    // ========== desc / size formatting ==========

    /** Append {@code " (size, reason)"} before the first newline of the desc (if any). */
    static String withSuffix(String base, long size, String extra) {
        // Example: base "a.txt\nhead", size 2048 and extra null give "a.txt (2.00 KB)\nhead". With
        // no size and no extra, base is returned unchanged.
        String s = size > 0 ? sizeText(size) : null;
        if (s == null && extra == null)
            return base;
        StringBuilder sb = new StringBuilder(" (");
        if (s != null)
            sb.append(s);
        if (extra != null) {
            if (s != null)
                sb.append(", ");
            sb.append(extra);
        }
        sb.append(')');
        int nl = base.indexOf('\n');
        return nl < 0 ? base + sb : base.substring(0, nl) + sb + base.substring(nl);
    }

    /**
     * Examples: 1023 gives "1023 B" and 1536 gives "1.50 KB". Locale.ENGLISH keeps the '.' decimal
     * separator whatever the default locale is.
     */
    static String sizeText(long n) {
        if (n < 1024)
            return n + " B";
        if (n < 1024L * 1024)
            return String.format(Locale.ENGLISH, "%.2f KB", n / 1024.0);
        if (n < 1024L * 1024 * 1024)
            return String.format(Locale.ENGLISH, "%.2f MB", n / (1024.0 * 1024));
        return String.format(Locale.ENGLISH, "%.2f GB", n / (1024.0 * 1024 * 1024));
    }

    // ========== Step name hashes (legacy mode) ==========

    private static int fileReadOpenHash() {
        if (FILE_READ_OPEN == 0) {
            FILE_READ_OPEN = HashUtil.hash("FileReadOpen");
            DataTextAgent.MESSAGE.add(FILE_READ_OPEN, "FileReadOpen");
        }
        return FILE_READ_OPEN;
    }

    private static int fileWriteOpenHash() {
        if (FILE_WRITE_OPEN == 0) {
            FILE_WRITE_OPEN = HashUtil.hash("FileWriteOpen");
            DataTextAgent.MESSAGE.add(FILE_WRITE_OPEN, "FileWriteOpen");
        }
        return FILE_WRITE_OPEN;
    }

    private static int fileStepLimitHash() {
        if (FILE_STEP_LIMIT == 0) {
            FILE_STEP_LIMIT = HashUtil.hash("FileStepLimit");
            DataTextAgent.MESSAGE.add(FILE_STEP_LIMIT, "FileStepLimit");
        }
        return FILE_STEP_LIMIT;
    }

    // ========== Content profile ==========

    /**
     * Read the head of a file with the configured postfix and prefix its path. Sets
     * {@code ctx.disable_file_trace} for the duration so the inner file IO it performs
     * is not itself traced.
     */
    private static String profileFileContent(TraceContext ctx, String file) {
        // The flag is set before reading so that this method's own FileInputStream open is skipped
        // by open(). The finally block resets it to false even on error.
        ctx.disable_file_trace = true;
        try {
            if (file.endsWith(ConfTrace.trace_filebody_postfix)) {
                File f = new File(file);
                if (f.exists() && f.length() != 0) {
                    int len = (int) f.length();
                    // At most trace_filebody_length bytes are read.
                    len = Math.min(len, ConfTrace.trace_filebody_length);
                    byte[] buff = new byte[len];
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(f);
                        in.read(buff);
                        return file + "\n" + new String(buff);
                    } catch (Throwable t) {
                        return file;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        } finally {
            ctx.disable_file_trace = false;
        }
        return file;
    }

    // ========== Liveness / length ==========

    /** False only for a file stream whose descriptor is no longer valid. */
    static boolean stillOpen(Object stream) {
        try {
            if (stream instanceof FileInputStream)
                return ((FileInputStream) stream).getFD().valid();
            if (stream instanceof FileOutputStream)
                return ((FileOutputStream) stream).getFD().valid();
        } catch (Throwable ignored) {
        }
        // Streams of any other type, or a failed check, count as still open, so at transaction end
        // they are reported unclosed.
        return true;
    }

    private static long profileFileLength(String file) {
        try {
            // A missing file yields length 0, so no size is shown.
            return new File(file).length();
        } catch (Throwable t) {
            return 0;
        }
    }
}
