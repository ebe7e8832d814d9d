/*
 * Records an uncaught exception to a text file and then passes it to the default handler that was
 * in place before. The constructor captures that earlier handler once. uncaughtException writes
 * the report through saveCrash and FileUtil, and any error while writing is swallowed so the
 * hand-off still happens.
 */
package com.zaldeto.jclock.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局未捕获异常处理器: writes the crash to a file under the app's files folder
 * (log/crash-yyyyMMdd-HHmmss.txt), then hands the exception on to the handler that was the default
 * before it.
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public GlobalExceptionHandler(Context context) {
        // The application context is kept, so a handler installed from an Activity does not hold
        // on to that Activity.
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed again on each MainActivity start: keep the handler that was there first, so
        // one crash is written once.
        if (handler instanceof GlobalExceptionHandler) {
            handler = ((GlobalExceptionHandler) handler).previous;
        }
        this.previous = handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            saveCrash(thread, ex);
        } catch (Throwable t) {
            Log.e("jclock", "saveCrash: " + t.toString());
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        } else {
            ex.printStackTrace();
        }
    }

    private void saveCrash(Thread thread, Throwable ex) {
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is not available; the internal files
        // folder is used then.
        if (root == null) {
            root = context.getFilesDir();
        }
        Date now = new Date();
        String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(now) + ".txt";
        String path = new File(new File(root, "log"), name).getAbsolutePath();

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        printWriter.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(now));
        printWriter.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        printWriter.println("thread: " + thread.getName());
        // The report ends with the full stack trace, including any causes.
        ex.printStackTrace(printWriter);
        printWriter.flush();

        FileUtil.creatfile(path);
        FileUtil.print(writer.toString(), path);
    }
}
