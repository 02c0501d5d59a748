// Stand-in for androidx.core.content.ContextCompat: hands on to the platform Context calls.
// Written from this project's callers; only the members they call.
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}

	public static Drawable getDrawable(Context context, int id) {
		return context.getDrawable(id);
	}
}
