/*
 * Reads and writes whole text files and appends timestamped lines to a network log on external
 * storage. creatfile makes any missing folders and then the file. print and writeNetWorkLog both
 * go through write, which differs only in append mode. close lets every finally block close a
 * stream that may never have opened.
 */
package com.zaldeto.jclock.util;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small text-file helpers for the device-list cache and the network log. Text is UTF-8, and
 * failures are only logged.
 */
public class FileUtil {
    private static final String TAG = "jclock";

    /**
     * Creates the file, and its folders, when it does not exist yet.
     */
    public static void creatfile(String path) {
        File file = new File(path);
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                // Folders come first, since createNewFile fails when the parent folder is missing.
                dir.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Log.e(TAG, "creatfile: " + e.toString());
        }
    }

    /**
     * Writes content to the file, replacing what it held.
     */
    public static void print(String content, String path) {
        write(content, path, false);
    }

    /**
     * The whole file as text, or null when it is missing or unreadable.
     */
    public static String readerfile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
            // character split across two 4096-byte reads still decodes whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "readerfile: " + e.toString());
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Adds a timed line to jclock/log/network.txt on the external storage.
     */
    public static void writeNetWorkLog(String content) {
        File dir = new File(Environment.getExternalStorageDirectory(), "jclock/log");
        // Each log line is the time in the pattern yyyy-MM-dd HH:mm:ss, a space, the content and a
        // newline.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        String path = new File(dir, "network.txt").getAbsolutePath();
        // FileOutputStream does not create folders, so creatfile runs before every append.
        creatfile(path);
        write(time + " " + content + "\n", path, true);
    }

    private static void write(String content, String path, boolean append) {
        OutputStream out = null;
        try {
            // With append false the file is truncated first; with true the content is added at its
            // end.
            out = new FileOutputStream(path, append);
            out.write(content.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "write " + path + ": " + e.toString());
        } finally {
            close(out);
        }
    }

    /**
     * Accepts null so finally blocks can call it when opening failed; errors while closing are
     * only logged.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e.toString());
            }
        }
    }
}
