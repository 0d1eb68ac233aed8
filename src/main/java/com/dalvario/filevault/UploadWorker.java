/*
 * Periodic background job that gathers files from the device's image and video stores and from one
 * user-chosen document tree, then sends each one to a server while skipping files it has already
 * handled. doWork builds a list of Item records through collectMedia and collectTree, which
 * recurses through walk. For each item it checks a cheap key, then a content hash, then asks the
 * server whether that hash is stored before uploading any bytes. Each item that gets through is
 * registered with addFile and recorded in Prefs under both its hash and its cheap key. A static
 * flag stops two runs in one process from overlapping.
 */
package com.dalvario.filevault;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 백그라운드 업로드 워커.
 * 카톡방 다운로드 + 갤러리에 있는 사진/동영상을 주기적으로 서버에 올린다.
 * 이미 올린 파일은 건드리지 않는다:
 *   - 가벼운 키(uri+크기+수정시각)가 본 적 있으면 바로 건너뜀 (빠름)
 *   - 내용 해시가 이미 끝난 목록에 있으면 다시 안 보냄
 *   - 같은 해시가 서버에 이미 있으면(카톡+갤러리 중복) 내용은 안 보냄
 */
public class UploadWorker extends Worker {

    public static final String NAME = "filevault-upload";
    private static final String CH = "filevault";
    /**
     * Shared by every worker instance in the process. doWork takes it with compareAndSet and
     * clears it in the finally block, so it resets even when the loop throws.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    public UploadWorker(@NonNull Context ctx, @NonNull WorkerParameters p) {
        super(ctx, p);
    }

    /**
     * Enqueues the hourly job under the unique name NAME. With the UPDATE policy, calling this
     * again updates the existing request instead of adding a second periodic job.
     */
    public static void schedule(Context ctx) {
        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED) // 와이파이에서만 — 데이터 과금 방지
                .setRequiresBatteryNotLow(true)
                .build();
        // 1시간마다 깨워서 새 사진/영상 + 카톡 새 파일 확인.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                UploadWorker.class, 1, TimeUnit.HOURS)
                .setConstraints(c).build();
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.UPDATE, req);
    }

    /**
     * Mutable record for one candidate file. cheapKey combines source, id, size and modification
     * time, so an edited file gets a new key and is examined again.
     */
    private static class Item {
        Uri uri;
        String name, category, src, cheapKey;
        long size;
    }

    @NonNull
    @Override
    public Result doWork() {
        Prefs pr = new Prefs(getApplicationContext());
        // Returning success rather than retry means WorkManager waits for the next period instead
        // of backing off.
        if (!pr.enrolled()) return Result.success();
        if (!RUNNING.compareAndSet(false, true)) return Result.success(); // 중복 방지

        try {
            // 상시 알림(포그라운드)으로 돌린다.
            try { setForegroundAsync(note("파일함에 올리는 중…")); } catch (Exception ignore) {}
            Api api = new Api(pr.base(), pr.token());
            ContentResolver cr = getApplicationContext().getContentResolver();

            // --- 1) 올릴 파일들 모으기 ---
            List<Item> items = new ArrayList<>();
            if (pr.photos())
                collectMedia(cr, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "92_이미지_영상", items);
            if (pr.videos())
                collectMedia(cr, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        "92_이미지_영상", items);
            if (!pr.kakaoTree().isEmpty())
                collectTree(pr, items);

            // ok counts uploaded contents, skipDup counts hashes the server already had, skipSeen
            // counts cheap-key matches, and fail counts exceptions.
            int ok = 0, skipDup = 0, fail = 0, skipSeen = 0;
            for (Item it : items) {
                if (isStopped()) break;
                // A matching cheap key avoids reading the whole file to hash it.
                if (pr.isSeen(it.cheapKey)) { skipSeen++; continue; } // 빠른 길 — 이미 본 것
                try {
                    String hash = Api.sha256(cr, it.uri);
                    // Same contents under a new cheap key, for example a re-added copy: only the
                    // key is recorded, nothing is sent, and no counter changes.
                    if (pr.isDone(hash)) { pr.markSeen(it.cheapKey); continue; } // 이전에 올린 것
                    if (api.blobExists(hash)) {
                        skipDup++;                              // 이미 보관 중 → 중복 안 보냄
                    } else {
                        api.putBlob(cr, it.uri, hash, it.size);
                        ok++;
                    }
                    // Runs in both branches, so a duplicate from the other source still gets its
                    // own name, category and src entry that points at the stored contents.
                    api.addFile(hash, it.name, it.size, it.category, it.src);
                    // Both markers are written only after addFile returns. If any earlier step
                    // throws, neither is written and the item is tried again next run.
                    pr.markDone(hash);
                    pr.markSeen(it.cheapKey);
                } catch (Exception e) {
                    fail++;
                    // After 15 exceptions the remaining items are left for a later run.
                    if (fail >= 15) break; // 조금 하다 안 되면 다음 주기에 다시
                }
            }
            pr.setLastRun(String.format(
                    "보냄 %d · 이미 있어 안 보냄 %d · 건너뜀 %d · 실패 %d",
                    ok, skipDup, skipSeen, fail)
                    + "  (" + android.text.format.DateFormat.format("MM-dd HH:mm",
                    System.currentTimeMillis()) + ")");
            // Even a single failure yields retry, so WorkManager reruns the job with backoff.
            return fail > 0 ? Result.retry() : Result.success();
        } finally {
            RUNNING.set(false);
        }
    }

    /** MediaStore(갤러리)에서 사진/영상 전부 긁어온다. */
    private void collectMedia(ContentResolver cr, Uri base, String category, List<Item> out) {
        String[] projection = {
                android.provider.MediaStore.MediaColumns._ID,
                android.provider.MediaStore.MediaColumns.DISPLAY_NAME,
                android.provider.MediaStore.MediaColumns.SIZE,
                android.provider.MediaStore.MediaColumns.DATE_MODIFIED,
                android.provider.MediaStore.MediaColumns.RELATIVE_PATH};
        // RELATIVE_PATH exists only from API 29, so older devices query without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) projection = java.util.Arrays.copyOf(projection, projection.length - 1);
        // Newest first, so when the loop stops early, recent files have already been attempted.
        String sort = android.provider.MediaStore.MediaColumns.DATE_ADDED + " DESC";
        try (android.database.Cursor c = cr.query(base, projection, null, null, sort)) {
            if (c == null) return;
            int idC = c.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns._ID);
            int nameC = c.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DISPLAY_NAME);
            int sizeC = c.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.SIZE);
            // getColumnIndex returns -1 when a column is absent, as with the shortened pre-Q
            // projection. The checks below depend on this.
            int pathC = c.getColumnIndex(android.provider.MediaStore.MediaColumns.RELATIVE_PATH);
            int modC = c.getColumnIndex(android.provider.MediaStore.MediaColumns.DATE_MODIFIED);
            while (c.moveToNext()) {
                Item it = new Item();
                long id = c.getLong(idC);
                it.uri = android.content.ContentUris.withAppendedId(base, id);
                it.name = c.getString(nameC);
                it.size = c.getLong(sizeC);
                it.category = category;
                // Path "DCIM/Camera/" with name "a.jpg" gives src "폰/DCIM/Camera/a.jpg". With no
                // path the result is "폰/a.jpg".
                String path = pathC >= 0 && c.getString(pathC) != null ? c.getString(pathC) : "";
                it.src = "폰/" + path + it.name;
                long mod = modC >= 0 ? c.getLong(modC) : 0;
                // id 42, size 1024 and mod 500 give "m:42:1024:500".
                it.cheapKey = "m:" + id + ":" + it.size + ":" + mod;
                // Zero-size entries are dropped here and never reach the upload loop.
                if (it.size > 0) out.add(it);
            }
        } catch (Exception ignore) { /* 조회가 실패하면 그냥 넘어감 */ }
    }

    /** 카톡방 폴더를 재귀로 훑는다. 하위 폴더 경로는 src 에 남긴다. */
    private void collectTree(Prefs pr, List<Item> out) {
        try {
            DocumentFile root = DocumentFile
                    .fromTreeUri(getApplicationContext(), Uri.parse(pr.kakaoTree()));
            // fromTreeUri can return null, in which case nothing is collected from the tree.
            if (root == null) return;
            walk(root, "폰/카톡받은파일/", out, 0);
        } catch (Exception ignore) {}
    }

    private void walk(DocumentFile dir, String pathPrefix, List<Item> out, int depth) {
        // The root is depth 0, so files in the root and in subfolders down to four levels are
        // collected. A call at depth 5 returns at once.
        if (depth > 4) return; // 너무 깊은 건 안 따라감
        for (DocumentFile f : dir.listFiles()) {
            if (f.isDirectory()) {
                walk(f, pathPrefix + f.getName() + "/", out, depth + 1);
            } else {
                if (f.length() <= 0) continue;
                Item it = new Item();
                it.uri = f.getUri();
                // A null display name falls back to a fixed label, so src and addFile never get
                // null.
                it.name = f.getName() == null ? "이름없음" : f.getName();
                it.size = f.length();
                it.category = "90_받은자료";
                it.src = pathPrefix + it.name;
                // The full document URI makes the key unique within the tree. The "t:" prefix
                // keeps these keys apart from the "m:" media keys.
                it.cheapKey = "t:" + it.uri + ":" + it.size + ":" + f.lastModified();
                out.add(it);
            }
        }
    }

    /** 포그라운드 서비스 알림 (상시 표시). */
    private ForegroundInfo note(String text) {
        NotificationManager nm = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an existing id does not add a second channel, so calling this on
        // every run is harmless.
        nm.createNotificationChannel(
                new NotificationChannel(CH, "파일함", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(getApplicationContext(), CH)
                .setContentTitle("다온 파일함")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true).build();
        // From Q on, the foreground info carries the data-sync service type. Older devices use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(1, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        return new ForegroundInfo(1, n);
    }
}
