/*
 * Checks the app's upload job end to end. Temp folders are served through the gallery and folder
 * providers as the phone's media and a picked folder. Each run is started with the now button and
 * awaited through WorkManager. Results are read back as "category source-path" strings from the
 * server and from the run summary saved in Prefs. Other tests cover the photo and video switches,
 * the media query on Android 9, picking the folder through the document-tree picker, and the
 * hourly background schedule.
 */
package com.dalvario.filevault;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.DocumentsContract;
import android.widget.TextView;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.FolderProvider;
import stubs.GalleryProvider;

public class UploadTest extends Base {
    File phone, kakao;
    Uri tree;

    @Before public void host() throws Exception {
        phone = Files.createTempDirectory("phone").toFile();
        kakao = Files.createTempDirectory("kakao").toFile();
        ProviderInfo gi = new ProviderInfo();
        gi.authority = "media";
        // The gallery provider is registered under authority "media", so the app's media queries
        // reach it, and it reads files from phone.
        Robolectric.buildContentProvider(GalleryProvider.class).create(gi).get().root = phone;
        ProviderInfo fi = new ProviderInfo();
        fi.authority = FolderProvider.AUTH;
        Robolectric.buildContentProvider(FolderProvider.class).create(fi).get().root = kakao;
        tree = DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTH, "root");
        // 배터리 부족 아님(지금 올리기의 조건)
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        enroll();
    }

    void write(File dir, String path, String text, long mod) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        f.setLastModified(mod);
    }

    /** 지금 올리기를 눌러 lastRun 이 바뀌고 그 일이 끝날 때까지 기다린다. */
    String runNow(MainActivity a) throws Exception {
        String before = pf.lastRun();
        a.findViewById(R.id.now).performClick();
        // The loop waits for both a new lastRun and a finished work state. That way it never
        // returns a summary from an earlier run, or one from a run that is still in progress.
        until(() -> !pf.lastRun().equals(before) && finished());
        return pf.lastRun();
    }

    boolean finished() {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("filevault-upload-now").get()
                    .get(0).getState().isFinished();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    Set<String> stored() throws Exception {
        JSONArray arr = api().listFiles(null, 100);
        Set<String> s = new HashSet<>();
        for (int i = 0; i < arr.length(); i++)
            s.add(arr.getJSONObject(i).getString("category") + " " + arr.getJSONObject(i).getString("src_path"));
        return s;
    }

    @Test public void uploadNow() throws Exception {
        // Expected from the asserts below: a.jpg, x.pdf and sub/y.txt are sent. z.txt has the same
        // bytes as the file put from another phone, so only its record is added. The copy of
        // a.jpg, the empty png and the video leave no record.
        write(phone, "DCIM/Camera/a.jpg", "사진 하나", 2_000_000);
        write(phone, "DCIM/Camera/a 사본.jpg", "사진 하나", 1_000_000);
        write(phone, "Pictures/빈.png", "", 1_000_000);
        write(phone, "Movies/v.mp4", "영상", 1_000_000);
        write(kakao, "x.pdf", "문서", 1_000_000);
        write(kakao, "sub/y.txt", "받은 글", 1_000_000);
        put("다른폰.txt", "이미 있는 것".getBytes(StandardCharsets.UTF_8), "90_받은자료");
        write(kakao, "z.txt", "이미 있는 것", 1_000_000);
        pf.setKakaoTree(tree.toString());
        MainActivity a = launch();
        assertTrue(runNow(a).startsWith("보냄 3 · 이미 있어 안 보냄 1 · 건너뜀 0 · 실패 0"));
        assertEquals(Set.of("90_받은자료 폰/다른폰.txt", "92_이미지_영상 폰/DCIM/Camera/a.jpg",
                "90_받은자료 폰/카톡받은파일/x.pdf", "90_받은자료 폰/카톡받은파일/sub/y.txt",
                "90_받은자료 폰/카톡받은파일/z.txt"), stored());
        assertTrue(((TextView) launch().findViewById(R.id.status)).getText().toString()
                .startsWith("마지막: 보냄 3 · 이미 있어 안 보냄 1 · 건너뜀 0 · 실패 0"));
        // The second run finds nothing new: five files are skipped, and the record count stays at
        // five, four from the first run plus the one put directly.
        assertTrue(runNow(a).startsWith("보냄 0 · 이미 있어 안 보냄 0 · 건너뜀 5 · 실패 0"));
        assertEquals(5, stored().size());
        // 도는 동안 상시 알림(포그라운드 서비스)
        Notification n = shadowOf(app).getNextStartedService().getParcelableExtra("KEY_NOTIFICATION");
        assertEquals("파일함에 올리는 중…", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void photosAndVideos() throws Exception {
        write(phone, "DCIM/Camera/a.jpg", "사진", 1_000_000);
        write(phone, "Movies/v.mp4", "영상", 1_000_000);
        MainActivity a = launch();
        // After one click each, photos are off and videos are on, so the run stores only the
        // video.
        a.findViewById(R.id.photos).performClick();
        a.findViewById(R.id.videos).performClick();
        assertFalse(pf.photos());
        assertTrue(pf.videos());
        runNow(a);
        assertEquals(Set.of("92_이미지_영상 폰/Movies/v.mp4"), stored());
    }

    @Test public void olderAndroid() throws Exception {
        write(phone, "DCIM/Camera/a.jpg", "사진", 1_000_000);
        int sdk = Build.VERSION.SDK_INT;
        // Reports Android 9 (API 28). Below API 29 the gallery provider rejects any query naming
        // RELATIVE_PATH, and the expected source path has no folder: "폰/a.jpg" rather than
        // "폰/DCIM/Camera/a.jpg".
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            runNow(launch());
        } finally {
            // Restored in finally, so a failing run does not leave SDK_INT at 28 for later tests
            // in the same JVM.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Set.of("92_이미지_영상 폰/a.jpg"), stored());
    }

    @Test public void pickFolder() throws Exception {
        MainActivity a = launch();
        a.findViewById(R.id.pick).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, i.getAction());
        shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
        assertEquals("", pf.kakaoTree());
        a.findViewById(R.id.pick).performClick();
        // The same request is answered with the tree uri, as the picker does on success. The app
        // stores the uri and takes a persisted grant on it, which the next lines check.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), pf.kakaoTree());
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("카톡 받은 파일 폴더를 잡았습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(((TextView) a.findViewById(R.id.status)).getText().toString().endsWith("폴더 잡음"));
    }

    @Test public void hourly() throws Exception {
        // Launching twice must still leave a single scheduled entry, because the work is enqueued
        // under one unique name.
        launch();
        launch();
        List<WorkInfo> w = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploadWorker.NAME).get();
        assertEquals(1, w.size());
        assertEquals(TimeUnit.HOURS.toMillis(1), w.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.UNMETERED, w.get(0).getConstraints().getRequiredNetworkType());
        assertTrue(w.get(0).getConstraints().requiresBatteryNotLow());
    }
}
