package com.zenvetix.android.download.db;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the FileInfo of each download (one small file per id below the app's files folder,
 * "download_info/<id>"), so that a download can be resumed and a finished file recognised later.
 * Plain file I/O, so the download thread can use it while the UI reads it.
 */
public class DbHolder {
    private final File dir;

    public DbHolder(Context context) {
        dir = new File(context.getFilesDir(), "download_info");
    }

    /** The record with this id, or null. */
    public FileInfo getFileInfo(String id) {
        synchronized (DbHolder.class) {
            File file = new File(dir, id);
            if (!file.isFile()) return null;
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
                return new FileInfo(id, p.getProperty("url"), p.getProperty("path"),
                        Long.parseLong(p.getProperty("downloadLocation")), Long.parseLong(p.getProperty("size")));
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
    }

    /** Inserts or replaces the record of info.getId(). */
    public void saveFile(FileInfo info) {
        synchronized (DbHolder.class) {
            Properties p = new Properties();
            if (info.getUrl() != null) p.setProperty("url", info.getUrl());
            if (info.getPath() != null) p.setProperty("path", info.getPath());
            p.setProperty("downloadLocation", String.valueOf(info.getDownloadLocation()));
            p.setProperty("size", String.valueOf(info.getSize()));
            dir.mkdirs();
            File tmp = new File(dir, info.getId() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                p.store(out, null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (!tmp.renameTo(new File(dir, info.getId()))) throw new IllegalStateException("cannot save " + info.getId());
        }
    }
}
