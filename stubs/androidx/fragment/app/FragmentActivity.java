// Stand-in for androidx.fragment.app.FragmentActivity: an android.app.Activity whose fragment
// manager wraps the framework's. Written from this project's callers; only the members they call.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	private FragmentManager fragments;

	public FragmentManager getSupportFragmentManager() {
		if (fragments == null)
			fragments = new FragmentManager(getFragmentManager());
		return fragments;
	}
}
