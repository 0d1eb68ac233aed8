package stubs;

// 폴더 고르기(OpenDocumentTree)가 돌려주는 문서 제공자의 대역: Robolectric 에는 없어서, 폴더(root) 안의
// 실제 파일과 하위 폴더를 DocumentsContract 의 트리 uri(tree/{id}/document/{id}[/children])로 보여주고
// 열게 해 준다. 문서 id 는 "root" + 상대 경로. (Robolectric 은 DocumentsProvider 가 받지 않는 옛 query
// 꼴로 부르므로 ContentProvider 로 직접 답한다.)

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public class FolderProvider extends ContentProvider {
    public static final String AUTH = "stubs.folder";
    public File root;

    private File file(Uri uri) { return new File(root, uri.getPathSegments().get(3).substring(4)); }

    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(proj);
        String id = uri.getPathSegments().get(3);
        File d = file(uri);
        if (uri.getPathSegments().size() == 4) row(c, id, d);
        else for (String n : d.list()) row(c, id + "/" + n, new File(d, n));  // .../children
        return c;
    }

    private static void row(MatrixCursor c, String id, File f) {
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
