/*
 * Runs each download on its own daemon thread and keeps at most one task per id in the tasks map.
 * download() registers a Task with putIfAbsent and starts it; the Task reads its saved FileInfo,
 * requests the remaining bytes, writes them with RandomAccessFile and saves its position every 200
 * ms. cancel() and clear() remove tasks and set their cancelled flag, which the read loop and
 * every posted callback check. A Task drops its own map entry in finish() before its last
 * callback, so a new download of the same url and path can start once one has ended.
 */
package com.zenvetix.android.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvetix.android.download.db.DbHolder;
import com.zenvetix.android.download.db.FileInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resumable HTTP downloads. A task is keyed by digest(url + path); its progress is kept in
 * DbHolder, so a later download() of the same url and path goes on from where the file ends
 * (a Range request). Listener callbacks run on the main thread; a cancelled task calls nothing more.
 */
public final class DownloadManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile DownloadManager instance;

    /**
     * An entry means a task thread for that id is started and not yet finished or cancelled.
     */
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) instance = new DownloadManager();
            }
        }
        return instance;
    }

    /** The task id of a string (url + path): its MD5 in hex. */
    public static String digest(String s) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Each byte becomes two lower-case hex digits, giving a 32-character id.
            for (byte b : hash) out.append(String.format("%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on the Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** Downloads url into the file at path; calls listener.repeat() if that task is already running. */
    public void download(Context context, String url, String path, DownloadListener listener) {
        // Even this early failure reaches the listener on the main thread, like every other
        // callback.
        if (url == null || url.isEmpty() || path == null || path.isEmpty()) {
            onMain(() -> listener.onFail("url or path is empty"));
            return;
        }
        String id = digest(url + path);
        // The application context is kept, so a running thread does not hold on to an Activity.
        Task task = new Task(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                id, url, path, listener);
        // putIfAbsent is atomic, so of two concurrent calls for the same url and path only one
        // starts a thread.
        if (tasks.putIfAbsent(id, task) != null) {
            onMain(listener::repeat);
            return;
        }
        Thread thread = new Thread(task, "download");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops the task of url + path; what it has written stays, for a later resume. */
    public void cancel(String url, String path) {
        // Removing the entry at once lets a new download of the same url and path start while the
        // old thread stops at its next read.
        Task task = tasks.remove(digest(url + path));
        if (task != null) task.cancelled = true;
    }

    /** Stops every task. */
    public void clear() {
        for (Task task : tasks.values()) task.cancelled = true;
        tasks.clear();
    }

    private static void onMain(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private final class Task implements Runnable {
        final DbHolder db;
        final String id;
        final String url;
        final String path;
        final DownloadListener listener;
        /**
         * Volatile because it is set by the caller's thread and read on the download and main
         * threads.
         */
        volatile boolean cancelled;

        Task(Context context, String id, String url, String path, DownloadListener listener) {
            this.db = new DbHolder(context);
            this.id = id;
            this.url = url;
            this.path = path;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                File file = new File(path);
                FileInfo info = db.getFileInfo(id);
                // Without a record, with the file gone, or with a file length that differs from
                // the saved position, the download starts over from byte 0.
                if (info == null || !file.exists() || file.length() != info.getDownloadLocation()) {
                    info = new FileInfo(id, url, path, 0, -1);
                }
                // A record with a known size that is fully written completes without any network
                // request.
                if (info.getSize() > 0 && info.getDownloadLocation() == info.getSize()) {
                    finish(() -> listener.complete());
                    return;
                }
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(15_000);
                long start = info.getDownloadLocation();
                // For example, 4,096 saved bytes send "bytes=4096-".
                if (start > 0) conn.setRequestProperty("Range", "bytes=" + start + "-");
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    // A 200 reply means the server ignored the Range and sends the whole file, so
                    // writing restarts at 0.
                    start = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    conn.disconnect();
                    throw new IOException("HTTP " + code);
                }
                long length = conn.getContentLengthLong();
                info.setDownloadLocation(start);
                // The total is the resume point plus the remaining length: 4,096 + 6,000 gives
                // 10,096; an unknown length is stored as -1.
                info.setSize(length < 0 ? -1 : start + length);
                db.saveFile(info);
                long position = start;
                long saved = System.currentTimeMillis();
                try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    // Truncating to start drops any stale bytes past the resume point, for example
                    // after a 200 reply.
                    out.setLength(start);
                    out.seek(start);
                    byte[] buf = new byte[16 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        if (cancelled) {
                            info.setDownloadLocation(position);
                            // A cancelled task saves how far it got and returns without any
                            // callback.
                            db.saveFile(info);
                            return;
                        }
                        out.write(buf, 0, n);
                        position += n;
                        long now = System.currentTimeMillis();
                        // Position and progress are saved and posted at most every 200 ms, not on
                        // every 16 KB buffer.
                        if (now - saved >= 200) {
                            saved = now;
                            info.setDownloadLocation(position);
                            db.saveFile(info);
                            long total = info.getSize();
                            long progress = position;
                            post(() -> listener.onProgress(total, progress));
                        }
                    }
                } finally {
                    conn.disconnect();
                }
                info.setDownloadLocation(position);
                // When the server never gave a length, the bytes received become the size.
                if (info.getSize() < 0) info.setSize(position);
                db.saveFile(info);
                // A stream that ends short of the size fails; the saved position lets the next
                // call resume from there.
                if (position != info.getSize()) throw new IOException("connection closed at " + position + " of " + info.getSize());
                long total = info.getSize();
                post(() -> listener.onProgress(total, total));
                finish(() -> listener.complete());
            } catch (Throwable e) {
                // Exceptions without a message, such as a NullPointerException, report their class
                // name instead.
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                finish(() -> listener.onFail(msg));
            }
        }

        private void post(Runnable callback) {
            onMain(() -> {
                // Checked when the callback runs on the main thread, so one queued just before a
                // cancel is dropped.
                if (!cancelled) callback.run();
            });
        }

        /** Ends the task, then delivers its last callback. */
        private void finish(Runnable callback) {
            // Removes the entry only while it still maps to this task, so a newer task for the
            // same id keeps its place.
            tasks.remove(id, this);
            post(callback);
        }
    }
}
