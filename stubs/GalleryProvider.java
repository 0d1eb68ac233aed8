package stubs;

// 안드로이드 미디어 저장소(authority "media", 갤러리)의 대역: Robolectric 에는 없어서, 폴더(root) 안의
// 실제 사진/영상 파일을 MediaStore.Images / Video 의 EXTERNAL_CONTENT_URI 로 조회하고 열게 해 준다.

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GalleryProvider extends ContentProvider {
    private static final List<String> COLS = Arrays.asList(MediaColumns._ID, MediaColumns.DISPLAY_NAME,
            MediaColumns.SIZE, MediaColumns.RELATIVE_PATH, MediaColumns.DATE_MODIFIED, MediaColumns.DATE_ADDED);
    public File root;

    /** root 아래 모든 파일, 경로 순. _id 는 이 순서의 번호(1부터). */
    private List<File> files() throws IOException {
        try (Stream<java.nio.file.Path> s = Files.walk(root.toPath())) {
            return s.filter(Files::isRegularFile).map(java.nio.file.Path::toFile).sorted().collect(Collectors.toList());
        }
    }

    private static String kind(String name) {
        String e = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "heic").contains(e)) return "images";
        if (Arrays.asList("mp4", "mov", "3gp", "webm", "mkv").contains(e)) return "video";
        return "";
    }

    /**
     * sel and args are ignored, so every file of the requested kind is returned. MediaStore
     * instead filters rows by the selection.
     */
    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        String want = uri.getPathSegments().get(1);  // external/{images|video}/media
        for (String p : proj)  // 이 안드로이드 판의 저장소에 없는 열은 SQLite 처럼 조회를 실패시킨다
            if (!COLS.contains(p) || p.equals(MediaColumns.RELATIVE_PATH) && android.os.Build.VERSION.SDK_INT < 29)
                throw new IllegalArgumentException("no such column: " + p);
        List<Object[]> rows = new java.util.ArrayList<>();
        try {
            List<File> all = files();
            for (int i = 0; i < all.size(); i++) {
                File f = all.get(i);
                if (!want.equals(kind(f.getName()))) continue;
                String rel = root.toPath().relativize(f.getParentFile().toPath()).toString();
                long t = f.lastModified() / 1000;
                rows.add(new Object[]{i + 1L, f.getName(), f.length(), rel.isEmpty() ? "" : rel + "/", t, t});
            }
        } catch (IOException e) { return null; }
        // Only one column, with an optional DESC, is read from the sort order, while MediaStore
        // accepts a full SQL ORDER BY clause.
        if (sort != null) {
            String[] s = sort.trim().split("\\s+");
            int c = COLS.indexOf(s[0]);
            Comparator<Object[]> cmp = Comparator.comparing(r -> (Comparable) r[c]);
            rows.sort(s.length > 1 && s[1].equalsIgnoreCase("DESC") ? cmp.reversed() : cmp);
        }
        MatrixCursor mc = new MatrixCursor(proj);
        for (Object[] r : rows) {
            MatrixCursor.RowBuilder b = mc.newRow();
            for (int k = 0; k < COLS.size(); k++) b.add(COLS.get(k), r[k]);
        }
        return mc;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        try {
            File f = files().get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException | RuntimeException e) {
            throw new java.io.FileNotFoundException(uri.toString());
        }
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Gives null, where MediaStore reports the item's MIME type.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
