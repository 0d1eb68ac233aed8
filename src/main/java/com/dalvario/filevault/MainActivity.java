/*
 * Runs the app's one screen, which shows either a setup pane for enrolling with a code or, once
 * Prefs holds a token, a main pane with status, folder choice, an upload-now button, search and
 * sharing. refresh() picks the pane, writes the status line and schedules UploadWorker. Network
 * work runs on new plain threads that hand results back with runOnUiThread, since Api blocks.
 * find() fills rows and the adapter in the same order so a tapped position indexes rows, and
 * share() downloads that file into the cache and offers it through a FileProvider chooser.
 * onCreate wraps init so a startup failure shows its stack trace instead of crashing.
 */
package com.dalvario.filevault;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private Prefs pf;
    private View setup, main;
    private TextView status;
    private EditText code, query;
    private ListView list;
    private ArrayAdapter<String> adapter;
    private final List<JSONObject> rows = new ArrayList<>();

    /**
     * Both launchers are registered inside init, which runs during onCreate; the Activity Result
     * API requires registration before the activity is started.
     */
    private ActivityResultLauncher<Uri> pickTree;
    private ActivityResultLauncher<String[]> askPerms;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            init(b);
        } catch (Throwable t) {
            showFatal(t);  // 죽는 대신 원인을 화면에 표시
        }
    }

    private void init(Bundle b) {
        setContentView(R.layout.activity_main);
        pf = new Prefs(this);

        // 이전 실행이 죽었으면 그 예외를 보여준다
        String c = getSharedPreferences("filevault", MODE_PRIVATE).getString("lastCrash", "");
        if (c != null && !c.isEmpty()) {
            // The record is removed before the dialog shows, so each crash is shown only once; it
            // lives in the same filevault file that App writes and Prefs wraps.
            getSharedPreferences("filevault", MODE_PRIVATE).edit().remove("lastCrash").apply();
            new AlertDialog.Builder(this).setTitle("지난 오류 기록").setMessage(c).setPositiveButton("확인", null).show();
        }

        setup = findViewById(R.id.setup);
        main = findViewById(R.id.main);
        status = findViewById(R.id.status);
        code = findViewById(R.id.code);
        query = findViewById(R.id.query);
        list = findViewById(R.id.list);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // The tapped position goes straight to share, which reads the matching entry from rows.
        list.setOnItemClickListener((p, v, pos, id) -> share(pos));

        pickTree = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> {
            if (uri == null) return;
            // A persistable read grant keeps the tree Uri usable after the app restarts; only the
            // Uri's string form is stored.
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pf.setKakaoTree(uri.toString());
            toast("카톡 받은 파일 폴더를 잡았습니다.");
            refresh();
        });
        // refresh runs whatever the user granted or denied; denials are not acted on here.
        askPerms = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                r -> refresh());

        ((CheckBox) findViewById(R.id.photos)).setChecked(pf.photos());
        ((CheckBox) findViewById(R.id.videos)).setChecked(pf.videos());

        findViewById(R.id.enroll).setOnClickListener(v -> enroll());
        findViewById(R.id.pick).setOnClickListener(v -> pickTree.launch(null));
        findViewById(R.id.now).setOnClickListener(v -> runNow());
        findViewById(R.id.find).setOnClickListener(v -> find());
        ((CheckBox) findViewById(R.id.photos)).setOnCheckedChangeListener((cb, on) -> pf.setPhotos(on));
        ((CheckBox) findViewById(R.id.videos)).setOnCheckedChangeListener((cb, on) -> pf.setVideos(on));

        needPerms();
        refresh();
    }

    private void needPerms() {
        List<String> need = new ArrayList<>();
        // From API 33 media reads are split into images and video and notifications need a runtime
        // grant; earlier versions ask only for external storage reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            need.add(Manifest.permission.READ_MEDIA_IMAGES);
            need.add(Manifest.permission.READ_MEDIA_VIDEO);
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            need.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        List<String> miss = new ArrayList<>();
        for (String p : need) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) miss.add(p);
        // Only missing permissions are requested, so when all are granted no dialog appears.
        if (!miss.isEmpty()) askPerms.launch(miss.toArray(new String[0]));
    }

    private void refresh() {
        boolean enrolled = pf.enrolled();
        setup.setVisibility(enrolled ? View.GONE : View.VISIBLE);
        main.setVisibility(enrolled ? View.VISIBLE : View.GONE);
        if (!enrolled) return;
        String kakao = pf.kakaoTree().isEmpty() ? "폴더 안 고름" : "폴더 잡음";
        status.setText("마지막: " + pf.lastRun() + "\n올린 것 " + pf.doneCount() + "개 · 카톡 받은 파일: " + kakao);
        // Called on every refresh while enrolled, including after permission results and after a
        // folder is chosen.
        UploadWorker.schedule(this);
    }

    private void enroll() {
        String c = code.getText().toString().trim();
        // Codes shorter than 4 characters are rejected before any network call; anything longer is
        // left to the server to judge.
        if (c.length() < 4) { toast("웹에서 받은 6자리 코드를 넣으세요."); return; }
        new Thread(() -> {
            try {
                String tok = Api.enroll(pf.base(), c, Build.MODEL + " (폰)");
                // The token is saved before refresh runs, so refresh sees enrolled() as true and
                // switches to the main pane.
                pf.setToken(tok);
                runOnUiThread(() -> { toast("등록됐습니다."); refresh(); });
            } catch (Exception e) {
                // An exception without a message reaches toast as null and shows the fallback
                // text.
                runOnUiThread(() -> toast(e.getMessage()));
            }
        }).start();
    }

    private void runNow() {
        OneTimeWorkRequest once = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setConstraints(new Constraints.Builder().setRequiresBatteryNotLow(true).build()).build();
        // KEEP drops this request while a run under the same name is pending or running, so
        // repeated taps do not stack runs; the run starts only when the battery is not low.
        WorkManager.getInstance(this).enqueueUniqueWork("filevault-upload-now",
                ExistingWorkPolicy.KEEP, once);
        toast("지금 올리기를 시작했습니다. 알림에서 진행이 보입니다.");
    }

    private void find() {
        // The query is read on the UI thread before the worker starts, since views must not be
        // touched from other threads.
        final String q = query.getText().toString().trim();
        new Thread(() -> {
            try {
                Api api = new Api(pf.base(), pf.token());
                JSONArray arr = api.listFiles(q, 100);
                // rows keeps the JSON for each list position so that share(pos) can find file_id
                // and name. It is replaced on the UI thread together with the list's texts.
                List<JSONObject> got = new ArrayList<>();
                List<String> shown = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject f = arr.getJSONObject(i);
                    got.add(f);
                    // Sizes show in whole KB by integer division: 1536 bytes shows 1 KB and
                    // anything under 1024 shows 0 KB; a missing category shows "-".
                    shown.add(f.optString("name") + "\n" + f.optString("category", "-")
                            + " · " + (f.optLong("size") / 1024) + " KB");
                }
                runOnUiThread(() -> {
                    // rows and the adapter are replaced in one UI-thread step, so list positions
                    // never disagree with rows.
                    rows.clear();
                    rows.addAll(got);
                    adapter.clear();
                    adapter.addAll(shown);
                    adapter.notifyDataSetChanged();
                    if (shown.isEmpty()) toast("없습니다.");
                });
            } catch (Exception e) {
                runOnUiThread(() -> toast(e.getMessage()));
            }
        }).start();
    }

    private void share(int pos) {
        // A position past the end of rows is ignored rather than throwing.
        if (pos >= rows.size()) return;
        JSONObject f = rows.get(pos);
        toast("받는 중…");
        new Thread(() -> {
            try {
                File dir = new File(getCacheDir(), "share");
                if (!dir.exists() && !dir.mkdirs()) throw new Exception("임시 폴더를 못 만듦");
                // 서버가 준 이름에서 경로 부분은 버리고 파일 이름만 쓴다
                File out = new File(dir, new File(f.optString("name", "file")).getName());
                // file_id must be present, or getLong throws and the error is shown as a toast.
                new Api(pf.base(), pf.token()).download(f.getLong("file_id"), out);

                // The authority is the package name plus ".share"; getUriForFile throws
                // IllegalArgumentException unless a FileProvider with that authority covers the
                // share folder.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".share", out);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("*/*");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant lets the receiving app open the content Uri, and the wildcard
                // type lets any app that accepts a stream be offered.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                runOnUiThread(() -> startActivity(Intent.createChooser(send, "어디로 보낼까요")));
            } catch (Exception e) {
                runOnUiThread(() -> toast(e.getMessage()));
            }
        }).start();
    }

    private void toast(String m) {
        // A null message, as from an exception without one, shows a fixed fallback text.
        Toast.makeText(this, m != null ? m : "오류", Toast.LENGTH_LONG).show();
    }

    /** 시작 중 예외를 화면에 보여준다(크래시 대신 원인을 눈으로). */
    private void showFatal(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        TextView tv = new TextView(this);
        tv.setText("시작 중 오류\n\n" + t + "\n\n" + sw);
        tv.setTextIsSelectable(true);
        tv.setPadding(48, 48, 48, 48);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        // The scroll view replaces the whole layout, so none of the views init may already have
        // set up stay on screen.
        setContentView(sv);
    }
}
