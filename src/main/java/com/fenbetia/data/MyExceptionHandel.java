package com.fenbetia.data;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes uncaught exceptions to crash.log in the app's files folder, then passes them on to the
 * handler that was installed before.
 */
public class MyExceptionHandel implements Thread.UncaughtExceptionHandler {
    private static final String LOG_NAME = "crash.log";
    /**
     * Created eagerly, so every getInstance call returns the same object; the current != this
     * check in init depends on that identity.
     */
    private static final MyExceptionHandel INSTANCE = new MyExceptionHandel();

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private MyExceptionHandel() {
    }

    public static MyExceptionHandel getInstance() {
        return INSTANCE;
    }

    public void init(Context ctx) {
        context = ctx;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // a second init must not make us our own former handler
        if (current != this) {
            defaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        writeLog(thread, ex);
        // Passing on after writing keeps the earlier handler's behaviour, such as ending the
        // process. With no earlier handler, the exception is only written to the log.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /** Appends time, thread name and stack trace to crash.log; errors here are ignored. */
    private void writeLog(Thread thread, Throwable ex) {
        // Before init there is no files folder to write to, so nothing is logged.
        if (context == null) {
            return;
        }
        try (PrintWriter pw = new PrintWriter(
                new FileWriter(new File(context.getFilesDir(), LOG_NAME), true))) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            pw.println(time + " [" + (thread == null ? "?" : thread.getName()) + "]");
            ex.printStackTrace(pw);
            pw.println();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
