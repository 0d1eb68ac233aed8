/*
 * Gives each Robolectric test a fresh in-memory file server on a loopback port, with the app's
 * stored base address pointed at it. After each test it stops the server and tears down
 * WorkManager's static instance. Helpers enroll with the server's one-time code, build an Api from
 * the saved base and token, launch MainActivity, upload through the app's own putBlob and addFile
 * calls, and poll conditions.
 */
package com.dalvario.filevault;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FileServer;

/** 테스트 공통: 서버 대역을 띄우고 "base" 를 그리로 돌린다. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    FileServer fs;
    App app;
    Prefs pf;

    @Before public void up() throws Exception {
        fs = new FileServer();
        app = (App) RuntimeEnvironment.getApplication();
        // Points the stored base address at this test's server before Prefs is created.
        app.getSharedPreferences("filevault", 0).edit().putString("base", fs.base()).apply();
        pf = new Prefs(app);
    }

    @After public void down() throws Exception {
        fs.stop();
        // WorkManager 는 정적 인스턴스를 테스트 사이에도 쥐고 있어 비운다
        WorkManagerImpl w = WorkManagerImpl.getInstance();
        if (w == null) return;
        w.cancelAllWork().getResult().get();
        w.getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
        // Clears the private static default instance by reflection, so the next test's getInstance
        // builds a fresh WorkManager instead of reusing this one.
        Field f = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    void enroll() throws Exception { pf.setToken(Api.enroll(fs.base(), fs.code(), "test")); }

    Api api() { return new Api(pf.base(), pf.token()); }

    MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** 앱이 올리는 길(putBlob, addFile)로 서버에 파일을 넣는다. */
    void put(String name, byte[] data, String cat) throws Exception {
        File f = File.createTempFile("put", null, app.getCacheDir());
        Files.write(f.toPath(), data);
        Uri u = Uri.fromFile(f);
        String sha = Api.sha256(app.getContentResolver(), u);
        Api a = api();
        a.putBlob(app.getContentResolver(), u, sha, data.length);
        a.addFile(sha, name, data.length, cat, "폰/" + name);
    }

    /** 백그라운드 스레드가 끝날 때까지 메인 루퍼를 돌린다(20초까지). */
    static void until(BooleanSupplier c) throws InterruptedException {
        // 400 rounds with a 50 ms sleep give the 20-second limit. Each round checks first, then
        // drains the tasks queued on the main looper so posted UI updates land.
        for (int i = 0; i < 400; i++) {
            if (c.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        fail("기다려도 안 됨");
    }
}
