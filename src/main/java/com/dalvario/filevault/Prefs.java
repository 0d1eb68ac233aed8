/*
 * Gives typed access to the filevault preferences file, the same file App writes a crash record
 * into, with defaults for values never set: a default server base, photos on, videos off, and an
 * empty token meaning not enrolled. Each setter saves with apply, which updates memory at once and
 * writes to disk later. Two string sets, done and seen, record keys; their adders copy the stored
 * set, add the key and save the copy, because the set returned by getStringSet must not be changed
 * in place.
 */
package com.dalvario.filevault;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** 모든 설정/상태를 SharedPreferences 로. */
public class Prefs {
    private static final String F = "filevault";
    private final SharedPreferences p;

    public Prefs(Context c) {
        p = c.getSharedPreferences(F, Context.MODE_PRIVATE);
    }

    public String base() { return p.getString("base", "https://files.example"); }

    public String token() { return p.getString("token", ""); }
    public boolean enrolled() { return !token().isEmpty(); }
    public void setToken(String t) { p.edit().putString("token", t).apply(); }

    public boolean photos() { return p.getBoolean("photos", true); }
    public void setPhotos(boolean v) { p.edit().putBoolean("photos", v).apply(); }

    public boolean videos() { return p.getBoolean("videos", false); }
    public void setVideos(boolean v) { p.edit().putBoolean("videos", v).apply(); }

    /** 카카오톡이 받은 파일 저장 폴더의 SAF 트리 uri. */
    public String kakaoTree() { return p.getString("kakaoTree", ""); }
    public void setKakaoTree(String v) { p.edit().putString("kakaoTree", v).apply(); }

    public String lastRun() { return p.getString("lastRun", "아직 없음"); }
    public void setLastRun(String v) { p.edit().putString("lastRun", v).apply(); }

    public boolean isDone(String key) { return p.getStringSet("done", new HashSet<>()).contains(key); }
    public void markDone(String key) {
        Set<String> s = new HashSet<>(p.getStringSet("done", new HashSet<>()));
        s.add(key);
        p.edit().putStringSet("done", s).apply();
    }
    /**
     * A key marked twice is stored once, so the count rises only for new keys.
     */
    public int doneCount() { return p.getStringSet("done", new HashSet<>()).size(); }

    /** 클라이언트 중복 제거용. key 가 null 이면 false 를 준다. */
    public boolean isSeen(String key) {
        return key != null && p.getStringSet("seen", new HashSet<>()).contains(key);
    }
    public void markSeen(String key) {
        if (key == null) return;
        Set<String> s = new HashSet<>(p.getStringSet("seen", new HashSet<>()));
        s.add(key);
        p.edit().putStringSet("seen", s).apply();
    }
}
