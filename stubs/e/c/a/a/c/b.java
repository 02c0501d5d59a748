// Stand-in for e.c.a.a.c.b (the vendor multi-window activity wrapper, minified). Answers from the
// platform's own multi-window state. Written from this project's callers; only the members they call.
package e.c.a.a.c;

import android.app.Activity;

public class b {

	// State listener type; callers make an empty anonymous one, so it has no abstract methods.
	public interface b_2 {
	}

	private final Activity activity;

	public b(Activity activity) {
		this.activity = activity;
	}

	// isMultiWindow
	public boolean e() {
		return activity.isInMultiWindowMode();
	}

	// set the state listener: with no vendor SDK there are no state reports to pass on (the
	// platform reports through Activity.onMultiWindowModeChanged)
	public void f(b_2 listener) {
	}
}
