package app.logging;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import app.analytics.AnalyticsManager;

/**
 * Catches uncaught exceptions: writes each crash as an encoded file in the log directory (at most
 * one a day, by MirrorApplication.updateCrashTime), which LogManager.uploadPendingCrashLogs sends
 * on a later start, then hands the exception to the handler that was there before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static CrashReporter instance;

    private Context context;
    private Thread.UncaughtExceptionHandler previousHandler;

    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            saveCrashLog(ex);
        } catch (Exception e) {
            Log.e("CrashReporter", "save crash log failed", e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * The file holds the crash time, the Build fields and the stack trace, encoded by
     * LogManager.encodeContent. Returns null when no file is written.
     */
    File saveCrashLog(Throwable ex) throws Exception {
        if (context == null || !MirrorApplication.getInstance().updateCrashTime()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("crashTime=")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()))
                .append('\n');
        for (Field field : Build.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object value = field.get(null);
            sb.append(field.getName()).append('=')
                    .append(value instanceof String[] ? Arrays.toString((String[]) value) : value)
                    .append('\n');
        }
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        sb.append(trace);

        File file = new File(LogManager.getCrashLogPath(context));
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(LogManager.encodeContent(sb.toString()).getBytes());
        }
        return file;
    }

    /**
     * Sends one decoded crash log as a crash event. Nothing is sent before the user agreement.
     */
    public void uploadCrashLog(String content) {
        if (!MirrorApplication.getInstance().isUserAgreementAgreed()) {
            return;
        }
        AnalyticsManager.getInstance().queueEvent(content, NeroMessage.EVENT_CRASH);
    }
}
