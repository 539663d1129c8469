/*
 * Stand-in for Tencent Mars xlog's Xlog (not served here; its work is done in native code). It
 * writes each line at once, as plain text, to logDir/<nameprefix>_<yyyyMMdd>.xlog (one file a day,
 * the name the real xlog gives), and to logcat when the console is open. It needs no native library.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Xlog implements Log.LogImp {
    private static final String LEVELS = "VDIWEF";
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Instance> INSTANCES = new ConcurrentHashMap<>();

    private static final class Instance {
        final File dir;
        final String prefix;
        volatile boolean console;

        Instance(File dir, String prefix) {
            this.dir = dir;
            this.prefix = prefix;
        }
    }

    @Override
    public long openLogInstance(int level, int mode, String cacheDir, String logDir, String nameprefix, int cacheDays) {
        long ptr = NEXT.getAndIncrement();
        File dir = new File(logDir);
        dir.mkdirs();
        INSTANCES.put(ptr, new Instance(dir, nameprefix));
        return ptr;
    }

    @Override
    public void log(long logInstancePtr, int level, String tag, String log) {
        Instance in = INSTANCES.get(logInstancePtr);
        if (in == null) return;
        Date now = new Date();
        char lv = LEVELS.charAt(Math.max(0, Math.min(level, LEVELS.length() - 1)));
        String line = "[" + lv + "][" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                + "][" + android.os.Process.myPid() + ", " + Thread.currentThread().getId() + "][" + tag + "]" + log + "\n";
        File file = new File(in.dir, in.prefix + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".xlog");
        synchronized (in) {
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                android.util.Log.e("Xlog", "write " + file + ": " + e);
            }
        }
        if (in.console) android.util.Log.println(level + android.util.Log.VERBOSE, tag, log);
    }

    @Override
    public void appenderFlush(long logInstancePtr, boolean isSync) {
        // every line is written at once: nothing is buffered
    }

    @Override
    public void releaseLogInstance(long logInstancePtr) {
        INSTANCES.remove(logInstancePtr);
    }

    @Override
    public void setConsoleLogOpen(long logInstancePtr, boolean isOpen) {
        Instance in = INSTANCES.get(logInstancePtr);
        if (in != null) in.console = isOpen;
    }
}
