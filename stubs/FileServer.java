package stubs;

// 파일 서버의 대역(stand-in): 실제 서버는 여기서 쓸 수 없어, Api.java 가 부르는 만큼만 메모리에서 진짜로 한다.
// 등록 코드와 토큰, SHA-256 으로 확인해 두는 blob, 파일 기록, 검색, 받기, 현황.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileServer {
    private final SecureRandom rnd = new SecureRandom();
    private final String code = String.format("%06d", rnd.nextInt(1000000));
    private boolean used;  // 등록 코드는 한 번만 쓴다
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final List<JSONObject> files = new ArrayList<>();
    private final HttpServer srv;

    public FileServer() throws IOException {
        srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", x -> {
            try { handle(x); } catch (Exception e) { x.sendResponseHeaders(500, -1); }
            x.close();
        });
        srv.start();
        System.out.println("등록 코드: " + code);
    }

    /** 서버 웹 페이지가 사용자에게 보여줄 일회용 등록 코드. */
    public String code() { return code; }
    public String base() { return "http://127.0.0.1:" + srv.getAddress().getPort(); }
    public void stop() { srv.stop(0); }

    private void handle(HttpExchange x) throws Exception {
        String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
        byte[] in = x.getRequestBody().readAllBytes();
        if (p.equals("/api/devices/enroll") && m.equals("POST")) {
            if (used || !code.equals(new JSONObject(new String(in, StandardCharsets.UTF_8)).optString("code"))) {
                send(x, 403, new JSONObject().put("detail", "코드가 맞지 않습니다."));
                return;
            }
            used = true;
            byte[] b = new byte[16];
            rnd.nextBytes(b);
            String t = hex(b);
            tokens.add(t);
            send(x, 200, new JSONObject().put("device_token", t));
            return;
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            send(x, 401, new JSONObject().put("detail", "등록되지 않은 기기"));
            return;
        }
        String[] s = p.split("/");  // "", "api", ...
        if (s.length == 4 && s[2].equals("blob") && m.equals("HEAD")) {
            x.sendResponseHeaders(blobs.containsKey(s[3]) ? 200 : 404, -1);
        } else if (s.length == 4 && s[2].equals("blob") && m.equals("PUT")) {
            if (!hex(MessageDigest.getInstance("SHA-256").digest(in)).equals(s[3])) {
                send(x, 400, new JSONObject().put("detail", "해시가 맞지 않습니다."));
                return;
            }
            blobs.put(s[3], in);
            send(x, 200, new JSONObject());
        } else if (p.equals("/api/files") && m.equals("POST")) {
            JSONObject f = new JSONObject(new String(in, StandardCharsets.UTF_8));
            if (!blobs.containsKey(f.optString("sha256"))) {
                send(x, 404, new JSONObject().put("detail", "blob 이 없습니다."));
                return;
            }
            f.put("file_id", files.size() + 1);
            files.add(f);
            send(x, 200, new JSONObject().put("file_id", f.get("file_id")));
        } else if (p.equals("/api/files") && m.equals("GET")) {
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                String[] a = kv.split("=", 2);
                q.put(a[0], a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
            }
            int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
            String word = q.getOrDefault("q", "");
            JSONArray out = new JSONArray();
            for (int i = files.size() - 1; i >= 0 && out.length() < limit; i--) {
                JSONObject f = files.get(i);
                if (f.optString("name").contains(word) || f.optString("src_path").contains(word)) out.put(f);
            }
            send(x, 200, new JSONObject().put("files", out));
        } else if (s.length == 5 && s[2].equals("files") && s[4].equals("download") && m.equals("GET")) {
            int id = Integer.parseInt(s[3]);
            if (id < 1 || id > files.size()) {
                send(x, 404, new JSONObject().put("detail", "없는 파일"));
                return;
            }
            byte[] b = blobs.get(files.get(id - 1).getString("sha256"));
            x.sendResponseHeaders(200, b.length);
            try (OutputStream os = x.getResponseBody()) { os.write(b); }
        } else if (p.equals("/api/stats") && m.equals("GET")) {
            long bytes = 0;
            for (byte[] b : blobs.values()) bytes += b.length;
            send(x, 200, new JSONObject().put("files", files.size()).put("blobs", blobs.size()).put("bytes", bytes));
        } else {
            send(x, 404, new JSONObject().put("detail", "없는 경로"));
        }
    }

    private static void send(HttpExchange x, int status, JSONObject j) throws IOException {
        byte[] b = j.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte v : b) sb.append(String.format("%02x", v));
        return sb.toString();
    }
}
