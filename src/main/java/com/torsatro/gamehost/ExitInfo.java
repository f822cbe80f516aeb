/*
 * Builds a one-line JSON report on why an earlier process of the app ended, or "" when nothing is
 * known. describe fills an insertion-ordered map: readExitRecord adds fields from the platform
 * exit record and, for native crashes or ANRs, hands the trace stream to Tombstone or mainThread,
 * while takeJavaCrash adds the newest matching crash file and then empties the folder. toJson
 * turns the finished map into text. readAll caps bytes and cut caps characters on every trace.
 * Tombstone instances share one byte array, each walking its own window between pos and end.
 */
package com.torsatro.gamehost;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Account of why a previous process of this app died. On API 30+ it reads the matching
 * ApplicationExitInfo record: the reason, status, importance and pss/rss, plus for native crashes
 * (REASON_CRASH_NATIVE) the signal, fault address and frames of the crashing thread from the
 * tombstone, and for ANRs the main thread's stack. Independently of the record, a Java crash report
 * left in the crash folder of the external cache is reported as well. Any failure degrades to "".
 */
public final class ExitInfo {

    private static final String TAG = "ExitInfo";

    /**
     * Bytes read from a native-crash trace before parsing; a longer tombstone is parsed only up to
     * here, and Tombstone.read keeps whatever it decoded before the cut.
     */
    private static final int MAX_TOMBSTONE_BYTES = 8 * 1024 * 1024;
    private static final int MAX_ANR_BYTES = 2 * 1024 * 1024;
    /**
     * Character limit for the ANR stack and the Java crash text; takeJavaCrash also reads four
     * bytes per allowed character.
     */
    private static final int MAX_TRACE_CHARS = 4000;
    /**
     * Frames kept from the reported thread; later frame fields are skipped without decoding.
     */
    private static final int MAX_FRAMES = 32;

    private ExitInfo() {}

    /** Pid of this process. */
    public static int myPid() {
        return android.os.Process.myPid();
    }

    /**
     * Describes the exit of an earlier process. The ApplicationExitInfo part needs API 30.
     *
     * @param pid      pid of the earlier process; ignored if not positive
     * @param lastSeen only exit records and crash reports at or after this instant are accepted,
     *                 since pids get reused
     * @return one line of JSON describing the exit — "" if nothing applies
     */
    public static String describe(Context context, int pid, long lastSeen) {
        try {
            Map<String, Object> m = new LinkedHashMap<>();
            // getHistoricalProcessExitReasons exists only from API 30, so below that only the
            // crash-folder report can supply data.
            if (pid > 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                readExitRecord(context, pid, lastSeen, m);
            // A Java crash report from the crash folder is added on every API level; it only sets
            // the reason if the exit record did not already supply one.
            String javaTrace = takeJavaCrash(context, lastSeen);
            if (!javaTrace.isEmpty()) {
                m.put("javaTrace", javaTrace);
                if (!m.containsKey("reason")) m.put("reason", "CRASH");
            }
            // Neither source found anything, so no JSON holding only the api field is produced.
            if (m.isEmpty()) return "";
            // Put last so it comes last in the LinkedHashMap's output order.
            m.put("api", android.os.Build.VERSION.SDK_INT);
            return toJson(m);
        } catch (Throwable t) {
            Log.w(TAG, "describe: " + t);
            return "";
        }
    }

    /**
     * Test hook: throws an uncaught Java exception on the main thread, which kills the process.
     */
    public static void testJavaCrash() {
        // The exception is thrown inside the posted runnable, so it surfaces on the main looper
        // rather than the caller's thread, and this method itself returns at once.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            throw new IllegalStateException("CrashTest: Java exception on the UI thread");
        });
    }

    /**
     * Test hook: blocks the main thread for ms milliseconds; long enough, it triggers an ANR
     * (ApplicationExitInfo.REASON_ANR).
     */
    public static void testHang(int ms) {
        // The sleep runs on the main looper, blocking input handling there while the caller
        // continues.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .post(() -> android.os.SystemClock.sleep(ms));
    }

    private static void readExitRecord(Context context, int pid, long lastSeen,
                                       Map<String, Object> m) throws IOException {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        if (am == null) return;
        // Asking for at most one record for this pid returns that pid's latest exit only.
        List<ApplicationExitInfo> records = am.getHistoricalProcessExitReasons(context.getPackageName(), pid, 1);
        if (records == null || records.isEmpty()) return;
        ApplicationExitInfo info = records.get(0);
        // A record older than lastSeen belonged to an earlier process that used the same pid, so
        // it is ignored.
        if (info.getPid() != pid || info.getTimestamp() < lastSeen) return;

        m.put("reason", reasonName(info.getReason()));
        m.put("status", info.getStatus());
        m.put("importance", info.getImportance());
        m.put("description", cut(info.getDescription(), 128));
        // pss and rss are long kilobyte counts, clamped into int range and negatives raised to 0;
        // 5,000,000,000 becomes 2147483647.
        m.put("pssKb", (int) Math.min(Integer.MAX_VALUE, Math.max(0, info.getPss())));
        m.put("rssKb", (int) Math.min(Integer.MAX_VALUE, Math.max(0, info.getRss())));

        // The trace stream of a native crash is read as a tombstone protobuf only from API 31; on
        // API 30 just the basic fields above are reported.
        if (info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            try (InputStream in = info.getTraceInputStream()) {
                if (in != null) Tombstone.read(readAll(in, MAX_TOMBSTONE_BYTES), m);
            } catch (RuntimeException e) {
                Log.w(TAG, "tombstone: " + e);
            }
        } else if (info.getReason() == ApplicationExitInfo.REASON_ANR) {
            // An ANR trace is plain text, decoded as UTF-8 and reduced to the main thread's block.
            try (InputStream in = info.getTraceInputStream()) {
                if (in != null) m.put("anrTrace", mainThread(new String(
                        readAll(in, MAX_ANR_BYTES), StandardCharsets.UTF_8)));
            }
        }
    }

    /**
     * The main-thread stack from an ANR trace: the block starting at the "main" thread header up
     * to the first blank line. Reduced to MAX_TRACE_CHARS; "" if the header is missing.
     */
    static String mainThread(String anr) {
        // The leading newline makes the header match only at the start of a line; i++ then moves
        // past that newline.
        int i = anr.indexOf("\n\"main\"");
        if (i < 0) return "";
        i++;
        // For "x\n\"main\" prio=5\n  at a\n\nnext" the result is "\"main\" prio=5\n  at a".
        int e = anr.indexOf("\n\n", i);
        return cut(e < 0 ? anr.substring(i) : anr.substring(i, e), MAX_TRACE_CHARS);
    }

    /**
     * Takes the newest Java crash report written at or after lastSeen from the crash folder and
     * deletes everything in there.
     */
    private static String takeJavaCrash(Context context, long lastSeen) throws IOException {
        // getExternalCacheDir can return null, and listFiles returns null when the folder is
        // missing; both give "".
        File cacheDir = context.getExternalCacheDir();
        File[] files = cacheDir != null ? new File(cacheDir, JAVA_CRASH_FOLDER).listFiles() : null;
        if (files == null) return "";
        File newest = null;
        for (File f : files) {
            // With lastSeen at 0 or below no file is chosen, yet all files are still deleted
            // below; the strict comparison keeps the first file met among equal timestamps.
            if (lastSeen > 0 && f.isFile() && f.lastModified() >= lastSeen
                    && (newest == null || f.lastModified() > newest.lastModified())) newest = f;
        }
        String trace = "";
        if (newest != null) {
            try (InputStream in = new FileInputStream(newest)) {
                // Four bytes per character is at least what any UTF-8 char needs, so the decoded
                // text is never shorter than MAX_TRACE_CHARS merely because of the byte cap.
                trace = cut(new String(readAll(in, MAX_TRACE_CHARS * 4), StandardCharsets.UTF_8),
                        MAX_TRACE_CHARS);
            }
        }
        // Every entry is removed, older reports included, so none can be matched on a later call;
        // delete results are ignored.
        for (File f : files) //noinspection ResultOfMethodCallIgnored
            f.delete();
        return trace;
    }

    /**
     * Reads until end of stream or cap bytes; each read asks for no more than the remaining room,
     * so the result never exceeds cap. A read of 0 also ends the loop.
     */
    static byte[] readAll(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        while (out.size() < cap) {
            int n = in.read(buf, 0, Math.min(buf.length, cap - out.size()));
            if (n <= 0) break;
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Null becomes "", and the cut counts UTF-16 chars, not bytes.
     */
    static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Minimal JSON writer for Map/List/Number values; anything else is written as a string.
     */
    @SuppressWarnings("unchecked")
    static String toJson(Object v) {
        StringBuilder b = new StringBuilder();
        appendJson(b, v);
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static void appendJson(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            // Keys are treated as Strings; values recurse, so nested maps and lists nest in the
            // output.
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                if (!first) b.append(',');
                first = false;
                appendString(b, e.getKey());
                b.append(':');
                appendJson(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object o : (List<Object>) v) {
                if (!first) b.append(',');
                first = false;
                appendJson(b, o);
            }
            b.append(']');
        } else if (v instanceof Number) {
            // Numbers are written via toString, so Integer 42 becomes 42 without quotes.
            b.append(v);
        } else {
            // Anything else, null included, goes through String.valueOf, so null is written as the
            // quoted string "null".
            appendString(b, String.valueOf(v));
        }
    }

    private static void appendString(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }

    /**
     * Maps ApplicationExitInfo reason codes to fixed names; any code not listed becomes "UNKNOWN".
     */
    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:                      return "ANR";
            case ApplicationExitInfo.REASON_CRASH:                    return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:             return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:          return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF:                return "EXIT_SELF";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:   return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY:               return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER:                    return "OTHER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:     return "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:          return "PACKAGE_UPDATED";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:        return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED:                 return "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED:           return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED:             return "USER_STOPPED";
            case ApplicationExitInfo.REASON_FREEZER:                  return "FREEZER";
            default:                                                  return "UNKNOWN";
        }
    }

    /**
     * Parser for the tombstone protobuf returned by ApplicationExitInfo.getTraceInputStream() for
     * native crashes. Only the fields listed below are read; every other field is skipped with a
     * bounds check.
     *
     * <p>Fields read: 6 pid, 10 signal_info, 14 abort_message, 16 threads (repeated). Of
     * SignalInfo: 2 name, 4 code, 8 has_fault_address (bool), 9 fault_address; of Thread:
     * 2 name, 4 repeated frames; of BacktraceFrame: 1 pc, 4 function_name, 5 function_offset,
     * 6 file_name, 8 build_id.
     */
    static final class Tombstone {
        /**
         * Buffer shared by the top-level reader and every sub-message reader made from it.
         */
        private final byte[] d;
        /**
         * pos is the read cursor and end the exclusive bound of the current message.
         */
        private int pos, end;

        private Tombstone(byte[] d, int from, int to) { this.d = d; pos = from; end = to; }

        /**
         * Threads are saved as slices and decoded only after the whole top level is read, because
         * the pid they are matched against may appear anywhere in the stream.
         */
        static void read(byte[] data, Map<String, Object> m) {
            Tombstone t = new Tombstone(data, 0, data.length);
            long targetPid = -1;
            List<int[]> threads = new ArrayList<>();
            try {
                while (t.pos < t.end) {
                    long tag = t.varint();
                    // A tag is field << 3 | wire type; the bytes 0x82 0x01 decode to 130, which is
                    // field 16, wire type 2.
                    int field = (int) (tag >>> 3);
                    int wire = (int) (tag & 7);
                    if (field == 6 && wire == 0) targetPid = t.varint();
                    else if (field == 10 && wire == 2) readSignal(t.message(), m);
                    else if (field == 14 && wire == 2) m.put("abort", cut(t.string(), 256));
                    else if (field == 16 && wire == 2) threads.add(t.slice());
                    else t.skip(wire);
                }
            } catch (IllegalStateException e) { /* truncated data: keep what was read so far */ }

            // Only the thread whose id equals the tombstone's pid (the main thread) is reported;
            // if none matches, no frames are added.
            for (int[] slice : threads) {
                // Each saved entry holds tag 8 (field 1, varint) for the thread id and tag 18
                // (field 2, length-delimited) for the Thread message; parse errors here are not
                // caught locally and reach readExitRecord's RuntimeException catch.
                Tombstone th = new Tombstone(data, slice[0], slice[1]);
                long tid = -1;
                Tombstone msg = null;
                while (th.pos < th.end) {
                    long tag = th.varint();
                    if (tag == 8) tid = th.varint();                // field 1: thread id
                    else if (tag == 18) msg = th.message();         // field 2: Thread message
                    else th.skip((int) (tag & 7));
                }
                if (msg != null && tid == targetPid) {
                    readThread(msg, m);
                    break;
                }
            }
        }

        private static void readSignal(Tombstone t, Map<String, Object> m) {
            // If field 9 never appears the address stays 0, and it is reported only when the flag
            // was set.
            long faultAddr = 0;
            boolean hasFault = false;
            while (t.pos < t.end) {
                long tag = t.varint();
                int field = (int) (tag >>> 3);
                int wire = (int) (tag & 7);
                if (field == 2 && wire == 2) m.put("signal", cut(t.string(), 16));
                else if (field == 4 && wire == 2) m.put("signalCode", cut(t.string(), 32));
                else if (field == 8 && wire == 0) hasFault = t.varint() != 0;
                else if (field == 9 && wire == 0) faultAddr = t.varint();
                else t.skip(wire);
            }
            // Hex, or "" without a fault address. The flag decides: proto3 has no field presence,
            // so a real fault at address 0 (NULL deref) looks exactly like the absent field.
            m.put("faultAddr", hasFault ? Long.toHexString(faultAddr) : "");
        }

        private static void readThread(Tombstone t, Map<String, Object> m) {
            List<Map<String, Object>> frames = new ArrayList<>();
            while (t.pos < t.end) {
                long tag = t.varint();
                int field = (int) (tag >>> 3);
                int wire = (int) (tag & 7);
                if (field == 2 && wire == 2) m.put("thread", cut(t.string(), 64));
                else if (field == 4 && wire == 2 && frames.size() < MAX_FRAMES)
                    frames.add(readFrame(t.message()));
                else t.skip(wire);
            }
            // Stored even when empty, so a matched thread without frames still yields "frames":
            // [].
            m.put("frames", frames);
        }

        private static Map<String, Object> readFrame(Tombstone t) {
            long pc = 0, off = 0;
            String fn = "", file = "", build = "";
            while (t.pos < t.end) {
                long tag = t.varint();
                int field = (int) (tag >>> 3);
                int wire = (int) (tag & 7);
                if (field == 1 && wire == 0) pc = t.varint();
                else if (field == 4 && wire == 2) fn = t.string();
                else if (field == 5 && wire == 0) off = t.varint();
                else if (field == 6 && wire == 2) file = t.string();
                else if (field == 8 && wire == 2) build = t.string();
                else t.skip(wire);
            }
            Map<String, Object> f = new LinkedHashMap<>();
            // Keeps the part after the last slash: "/system/lib64/libc.so" becomes "libc.so"; with
            // no slash lastIndexOf gives -1 and the whole name is kept.
            f.put("file", cut(file.substring(file.lastIndexOf('/') + 1), 96));
            // Kept only when it is 1 to 64 hex digits, lowercased; anything else is reported as
            // "".
            f.put("buildId", build.matches("[0-9a-fA-F]{1,64}") ? build.toLowerCase() : "");
            // toHexString treats the value as unsigned, so 0x7f12 becomes "7f12".
            f.put("pc", Long.toHexString(pc));
            f.put("fn", cut(fn, 128));
            f.put("off", (int) Math.min(Integer.MAX_VALUE, Math.max(0, off)));
            return f;
        }

        // ---- protobuf wire format: only the basics (varint and length-delimited), the rest skip()

        private long varint() {
            long v = 0;
            // At most ten bytes, for shifts 0 through 63; running out of data or a tenth byte with
            // its continuation bit set throws. The bytes 0x96 0x01 give 22 + (1 << 7) = 150.
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos >= end) throw new IllegalStateException("truncated varint");
                // The byte is sign-extended, but the 0x7f and 0x80 masks read only its low eight
                // bits, so negative values decode correctly.
                int b = d[pos++];
                v |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) return v;
            }
            throw new IllegalStateException("varint too long");
        }

        private int[] slice() {
            long len = varint();
            // The length is checked against the bytes left before pos moves, so pos never passes
            // end; a huge varint that turns negative is rejected too.
            if (len < 0 || len > end - pos) throw new IllegalStateException("truncated field");
            int at = pos;
            pos += (int) len;
            return new int[]{at, pos};
        }

        /**
         * The child reads the same array inside the slice, while this reader has already moved
         * past the body.
         */
        private Tombstone message() {
            int[] s = slice();
            return new Tombstone(d, s[0], s[1]);
        }

        private String string() {
            int[] s = slice();
            // Bytes are decoded as UTF-8, with malformed sequences replaced rather than raising.
            return new String(d, s[0], s[1] - s[0], StandardCharsets.UTF_8);
        }

        private void skip(int wire) {
            switch (wire) {
                case 0: varint(); break;
                // Fixed 64- and 32-bit values are skipped by advancing pos; the check after the
                // switch catches an overrun, and group wire types 3 and 4 throw.
                case 1: pos += 8; break;
                case 2: slice(); break;
                case 5: pos += 4; break;
                default: throw new IllegalStateException("wire type " + wire);
            }
            if (pos > end) throw new IllegalStateException("truncated field");
        }
    }

    /**
     * Folder under getExternalCacheDir that takeJavaCrash scans and then empties.
     */
    private static final String JAVA_CRASH_FOLDER = "Crash_Reports";    // inside the external cache dir
}
