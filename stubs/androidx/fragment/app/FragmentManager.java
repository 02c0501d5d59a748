// Stand-in for androidx.fragment.app.FragmentManager: wraps an android.app.FragmentManager.
// Written from this project's callers; only the members they call.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

	final android.app.FragmentManager fm;

	FragmentManager(android.app.FragmentManager fm) { this.fm = fm; }

	public Fragment findFragmentByTag(String tag) { return (Fragment) fm.findFragmentByTag(tag); }
	public Fragment findFragmentById(int id) { return (Fragment) fm.findFragmentById(id); }

	public List<Fragment> getFragments() {
		List<Fragment> list = new ArrayList<>();
		for (android.app.Fragment f : fm.getFragments())
			list.add((Fragment) f);
		return list;
	}

	public FragmentTransaction beginTransaction() { return new FragmentTransaction(fm); }
	public int getBackStackEntryCount() { return fm.getBackStackEntryCount(); }
	// popBackStack() or popBackStackImmediate(): the one caller does not show which, so it keeps its name.
	public void T0() { fm.popBackStack(); }
}
