package ru.zenlara.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Serves the files of PhotoTools.shared, by bare name only, to the camera and to share targets. */
public final class ShareProvider extends ContentProvider {
    static final String AUTHORITY = "ru.zenlara.android.share";

    /**
     * appendPath encodes a slash inside the name, so the name stays one path segment.
     */
    static Uri uri(String name) { return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build(); }

    File file(Uri uri) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        // Zero or several segments become "", which the check below rejects.
        String name = path.size() == 1 ? path.get(0) : "";
        // Nothing outside the shared folder: no subfolders and no dot names such as "..".
        if (name.isEmpty() || name.contains("/") || name.startsWith(".")) throw new FileNotFoundException(uri.toString());
        return PhotoTools.shared(getContext(), name);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "r" or "w", comes from the caller. A camera app writes its
        // capture through "w".
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        File file;
        // An unacceptable name yields a null cursor instead of an exception.
        try { file = file(uri); } catch (FileNotFoundException unknown) { return null; }
        // A null projection gets the two standard columns: display name and size.
        String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Columns other than name and size are answered with null.
            row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName() : OpenableColumns.SIZE.equals(columns[i]) ? file.length() : null;
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    /**
     * The type is the same for any name, whether or not the file is an image.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
