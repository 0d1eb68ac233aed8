/*
 * Drives MainActivity and Api against the in-memory server to check enrolling, searching, sharing
 * and the server's totals. Tests enroll first because the server answers 401 to every call except
 * enroll when it does not know the token. They wait with until because results arrive later, as
 * toasts, list rows or started activities.
 */
package com.dalvario.filevault;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ServerJobsTest extends Base {

    @Test public void enroll() throws Exception {
        MainActivity a = launch();
        EditText code = a.findViewById(R.id.code);
        // The screen rejects a 3-digit code before any request is made, so the toast is checked
        // right away without until.
        code.setText("123");
        a.findViewById(R.id.enroll).performClick();
        assertEquals("웹에서 받은 6자리 코드를 넣으세요.", ShadowToast.getTextOfLatestToast());
        // A 7-digit code can never equal the server's 6-digit code, so the expected toast text is
        // the detail of the server's 403 reply.
        code.setText("9999999");
        a.findViewById(R.id.enroll).performClick();
        until(() -> "코드가 맞지 않습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pf.enrolled());
        code.setText(fs.code());
        a.findViewById(R.id.enroll).performClick();
        until(() -> "등록됐습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pf.enrolled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.setup).getVisibility());
    }

    @Test public void find() throws Exception {
        enroll();
        put("a.jpg", new byte[2048], "92_이미지_영상");
        put("b.pdf", new byte[1500], "90_받은자료");
        MainActivity a = launch();
        ListView list = a.findViewById(R.id.list);
        EditText q = a.findViewById(R.id.query);
        a.findViewById(R.id.find).performClick();
        until(() -> list.getAdapter().getCount() == 2);
        // With an empty query the server returns files newest first, so b.pdf, which was added
        // last, is item 0. Its 1500 bytes are shown as 1 KB, and the 2048 bytes of a.jpg as 2 KB.
        assertEquals("b.pdf\n90_받은자료 · 1 KB", list.getAdapter().getItem(0));
        q.setText("a.j");
        a.findViewById(R.id.find).performClick();
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals("a.jpg\n92_이미지_영상 · 2 KB", list.getAdapter().getItem(0));
        q.setText("없는것");
        a.findViewById(R.id.find).performClick();
        until(() -> "없습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());
        // A token the server never issued makes the listing fail with 401, and the toast carries
        // that status.
        pf.setToken("남의토큰");
        a.findViewById(R.id.find).performClick();
        until(() -> "목록 실패 401".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void share() throws Exception {
        enroll();
        byte[] data = "보낼 내용".getBytes(StandardCharsets.UTF_8);
        put("docs/보고서.txt", data, "90_받은자료");
        MainActivity a = launch();
        ListView list = a.findViewById(R.id.list);
        a.findViewById(R.id.find).performClick();
        until(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Intent[] ch = new Intent[1];  // 권한 요청 같은 다른 것은 넘긴다
        until(() -> (ch[0] = shadowOf(a).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(ch[0].getAction()));
        Intent send = ch[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The receiving app can read the content uri only through this grant.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalvario.filevault.share", u.getAuthority());
        assertTrue(u.getPath().endsWith("/보고서.txt"));
        try (InputStream in = app.getContentResolver().openInputStream(u)) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test public void stats() throws Exception {
        enroll();
        put("a.jpg", new byte[300], "92_이미지_영상");
        // Both files hold the same 300 zero bytes, so they share one blob: two file records, one
        // blob and 300 stored bytes.
        put("a 사본.jpg", new byte[300], "92_이미지_영상");
        JSONObject s = api().stats();
        assertEquals(2, s.getInt("files"));
        assertEquals(1, s.getInt("blobs"));
        assertEquals(300, s.getLong("bytes"));
    }
}
