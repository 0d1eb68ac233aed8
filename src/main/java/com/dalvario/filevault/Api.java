/*
 * Wraps the server's HTTP endpoints as blocking calls, each opening its own HttpURLConnection
 * through open(), which joins the trimmed base with an absolute path and adds a bearer token when
 * one is set. The upload methods share one key, the lowercase hex SHA-256 that sha256() streams
 * from a content Uri: blobExists asks for it by HEAD, putBlob streams the bytes to the same path,
 * and addFile records name, size and category against it. listFiles, stats and download read data
 * back. A response other than 200 becomes an exception, and body() reads the error stream for
 * codes 400 and up so the server's text can reach messages.
 */
package com.dalvario.filevault;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/** 서버 HTTP 호출. 블로킹 — 반드시 백그라운드 스레드에서 부른다. */
public class Api {

    private final String base;
    private final String token;

    public Api(String base, String token) {
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.token = token;
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(15000);
        c.setReadTimeout(120000);
        // A null or empty token sends no Authorization header; enroll passes null because the
        // device has no token yet.
        if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        // getResponseCode sends the request if it has not gone yet; for codes of 400 and up the
        // error stream is read instead, and it can be null, which yields an empty string.
        InputStream in = c.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ? c.getErrorStream() : c.getInputStream();
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        in.close();
        // The whole body is held in memory and decoded as UTF-8, which suits the small JSON
        // replies rather than file content.
        return out.toString("UTF-8");
    }

    /** 기기 등록 → device_token. 실패 시 예외. */
    public static String enroll(String base, String code, String name) throws Exception {
        Api a = new Api(base, null);
        HttpURLConnection c = a.open("/api/devices/enroll", "POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        JSONObject j = new JSONObject().put("code", code).put("name", name).put("kind", "phone");
        OutputStream os = c.getOutputStream();
        os.write(j.toString().getBytes(StandardCharsets.UTF_8));
        os.close();
        // The body is read before the status check so a failed reply's detail field can become the
        // exception message; a reply that is not JSON makes the JSONObject constructor throw
        // instead.
        String resp = body(c);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(new JSONObject(resp).optString("detail", "등록 실패"));
        }
        // getString throws when device_token is absent, so a 200 reply without a token still
        // fails.
        return new JSONObject(resp).getString("device_token");
    }

    /** 이미 서버에 있는 blob 인지 확인. */
    public boolean blobExists(String sha256) throws IOException {
        HttpURLConnection c = open("/api/blob/" + sha256, "HEAD");
        int code = c.getResponseCode();
        c.disconnect();
        // Only 200 counts as present; 404, 401, a server error or any other code all return false.
        return code == HttpURLConnection.HTTP_OK;
    }

    /** 파일을 스트리밍으로 업로드(메모리 적재 없음). */
    public void putBlob(ContentResolver cr, Uri uri, String sha256, long size) throws IOException {
        HttpURLConnection c = open("/api/blob/" + sha256, "PUT");
        c.setDoOutput(true);
        // Fixed-length mode streams without buffering the body, so size must equal the bytes the
        // Uri yields; writing more, or closing after fewer, makes HttpURLConnection throw.
        c.setFixedLengthStreamingMode(size);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        InputStream in = cr.openInputStream(uri);
        OutputStream os = null;
        byte[] b = new byte[65536];
        int n;
        try {
            os = c.getOutputStream();
            while ((n = in.read(b)) > 0) os.write(b, 0, n);
        } finally {
            // A failure closing the input is swallowed so the output stream is still closed.
            try { in.close(); } catch (Exception ignored) {}
            if (os != null) os.close();
        }
        int code = c.getResponseCode();
        String resp = body(c);
        c.disconnect();
        if (code != HttpURLConnection.HTTP_OK) throw new IOException("올리기 실패(" + code + ") " + resp);
    }

    /** blob 을 논리 파일로 등록. */
    public void addFile(String sha256, String name, long size, String category, String srcPath) throws Exception {
        HttpURLConnection c = open("/api/files", "POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // org.json drops a key whose value is null, so a null category or srcPath is left out of
        // the body rather than sent as null.
        JSONObject j = new JSONObject().put("sha256", sha256).put("name", name)
                .put("size", size).put("category", category).put("src_path", srcPath);
        OutputStream os = c.getOutputStream();
        os.write(j.toString().getBytes(StandardCharsets.UTF_8));
        os.close();
        int code = c.getResponseCode();
        String resp = body(c);
        c.disconnect();
        if (code != HttpURLConnection.HTTP_OK) throw new IOException("기록 실패(" + code + ") " + resp);
    }

    /** 파일 목록(q 가 있으면 검색어로 함께 보낸다). */
    public JSONArray listFiles(String q, int limit) throws Exception {
        String path = "/api/files?limit=" + limit;
        // limit is always sent; q is form-encoded, so "a b&c" becomes "a+b%26c".
        if (q != null && !q.isEmpty()) path += "&q=" + URLEncoder.encode(q, "UTF-8");
        HttpURLConnection c = open(path, "GET");
        String resp = body(c);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("목록 실패 " + c.getResponseCode());
        // The reply must be an object holding a files array, or getJSONArray throws.
        return new JSONObject(resp).getJSONArray("files");
    }

    public JSONObject stats() throws Exception {
        HttpURLConnection c = open("/api/stats", "GET");
        String resp = body(c);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("현황 실패 " + c.getResponseCode());
        return new JSONObject(resp);
    }

    /** fileId 의 원본을 dest 로 저장. 큰 파일은 InputStream 으로 푼다(메모리 안전). */
    public void download(long fileId, File dest) throws Exception {
        HttpURLConnection c = open("/api/files/" + fileId + "/download", "GET");
        // The status is checked before dest is opened, so a failed request leaves an existing file
        // untouched; a successful one truncates and rewrites it.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("받기 실패 " + c.getResponseCode());
        InputStream in = new BufferedInputStream(c.getInputStream());
        FileOutputStream out = new FileOutputStream(dest);
        byte[] b = new byte[65536];
        int n;
        try {
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    /** 파일 SHA-256 (Uri 를 스트리밍으로 — 메모리에 안 올린다). */
    public static String sha256(ContentResolver cr, Uri uri) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = cr.openInputStream(uri);
        byte[] b = new byte[65536];
        int n;
        try {
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
        } finally {
            if (in != null) in.close();
        }
        StringBuilder sb = new StringBuilder();
        // %02x on a byte prints its unsigned value as two lowercase digits, so -1 gives "ff" and
        // the 32-byte digest becomes 64 characters.
        for (byte x : md.digest()) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
