// Stand-in for e.b.b.a.d.a (a minified helper): a per-app backup copy of the save bytes, kept in
// a file under the no-backup dir. Written from this project's callers; only the members they call.
package e.b.b.a.d;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class a {

	private final File file;

	private a(File file) { this.file = file; }

	// Takes Object, not Context: with a(Context) the call a(...).a(null) would be ambiguous.
	public static a a(Object context) {
		return new a(new File(((Context) context).getNoBackupFilesDir(), "save_backup.dat"));
	}

	// Stores a copy of the bytes; null clears it.
	public void a(byte[] bytes) {
		if (bytes == null) {
			file.delete();
			return;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		} catch (IOException e) {
			file.delete();
		}
	}

	// The stored copy, or no bytes when there is none.
	public byte[] b() {
		try {
			return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
		} catch (IOException e) {
			return new byte[0];
		}
	}
}
