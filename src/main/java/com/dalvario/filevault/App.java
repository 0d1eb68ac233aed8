/*
 * Installs a process-wide uncaught-exception handler that turns a crash into a text report, keeps
 * it under lastCrash in the filevault preferences for MainActivity to show on the next start,
 * posts it to a crash endpoint, then hands the throwable to whatever handler was set before. It
 * also supplies the WorkManager configuration, logging from INFO up.
 */
package com.dalvario.filevault;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import androidx.work.Configuration;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** 예기치 못한 크래시도 잡아서 SharedPreferences 에 남기고 서버 /crashlog 로 올린다. */
public class App extends Application implements Configuration.Provider {
    private static final String CRASH_URL = "https://crash.example/crashlog";

    @Override public void onCreate() {
        super.onCreate();
        // The previous handler is captured before replacement so the crash still reaches it
        // afterwards; without that call the platform's default crash handling would be skipped.
        Thread.UncaughtExceptionHandler def = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            String info = "";
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                info = "pkg=" + getPackageName() + " ver=" + ver() + " android=" + Build.VERSION.SDK_INT
                        + " model=" + Build.MANUFACTURER + " " + Build.MODEL
                        + " thread=" + t.getName() + "\n" + e + "\n\n" + sw;
                // commit writes synchronously, which matters because the process is about to end;
                // an apply might never reach disk.
                getSharedPreferences("filevault", MODE_PRIVATE).edit().putString("lastCrash", info).commit();
            } catch (Throwable ignored) {}
            report(info);
            if (def != null) def.uncaughtException(t, e);
        });
    }

    private String ver() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Throwable t) { return "?"; }
    }

    private void report(String info) {
        // info stays empty only when building or saving the report threw, and then nothing is
        // sent.
        if (info == null || info.isEmpty()) return;
        Thread x = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(CRASH_URL).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(2500);
                c.setReadTimeout(2500);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                byte[] b = info.getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = c.getOutputStream()) { os.write(b); }
                c.getResponseCode();
                c.disconnect();
            } catch (Throwable ignored) {}
        });
        x.start();
        // The crashing thread waits at most 3 s for the post, whose connect and read timeouts are
        // 2.5 s each, so a slow network delays the handoff to the previous handler only briefly.
        try { x.join(3000); } catch (InterruptedException ignored) {}
    }

    @Override public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build();
    }
}
