// Stand-in for androidx.core.content.FileProvider: a ContentProvider serving the files under the
// cache dir (the one root res/xml/file_paths.xml declares) as content://<authority>/<path in cache>.
// Written from this project's callers and manifest; only what sharing a file needs.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Has no attachInfo, so unlike the library it never throws SecurityException for a provider that
 * is exported or does not grant URI permissions.
 */
public class FileProvider extends ContentProvider {

	public static Uri getUriForFile(Context context, String authority, File file) {
		String path = pathInCache(context, file);
		if (path == null)
			throw new IllegalArgumentException("Not in the cache dir: " + file);
		// The path follows the authority directly, while the library puts the configured root name
		// before it.
		return new Uri.Builder().scheme("content").authority(authority).path(path).build();
	}

	// The file's path below the cache dir (starting with "/"), or null when it lies outside it.
	private static String pathInCache(Context context, File file) {
		try {
			String root = context.getCacheDir().getCanonicalPath(), path = file.getCanonicalPath();
			return path.startsWith(root + "/") ? path.substring(root.length()) : null;
		} catch (IOException e) {
			return null;
		}
	}

	private File fileFor(Uri uri) throws FileNotFoundException {
		File file = new File(getContext().getCacheDir(), uri.getPath());
		if (pathInCache(getContext(), file) == null)
			throw new FileNotFoundException(uri.toString());
		return file;
	}

	@Override
	public boolean onCreate() { return true; }

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = fileFor(uri);
		} catch (FileNotFoundException e) {
			return null;
		}
		if (projection == null)
			projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
				row[i] = file.getName();
			else if (OpenableColumns.SIZE.equals(projection[i]))
				row[i] = file.length();
		}
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The library's delete instead removes the file and returns 1, or 0 on failure.
		throw new UnsupportedOperationException("No deletes");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No updates");
	}
}
