// Stand-in for androidx.fragment.app.FragmentTransaction: wraps an android.app.FragmentTransaction.
// Animations stay here (android.app takes only animators): each added fragment gets the enter
// animation id for its onCreateAnimation. Written from this project's callers; only the members they call.
package androidx.fragment.app;

public class FragmentTransaction {

	private final android.app.FragmentManager fm;
	private final android.app.FragmentTransaction tx;
	private int enterAnim;

	FragmentTransaction(android.app.FragmentManager fm) {
		this.fm = fm;
		tx = fm.beginTransaction();
		// as in androidx, ops run in order (android.app reorders them when targeting API 26+)
		tx.setReorderingAllowed(false);
	}

	/**
	 * The exit animation is ignored, and the four-argument form drops both pop animations;
	 * androidx plays them on removal and on pops.
	 */
	public FragmentTransaction setCustomAnimations(int enter, int exit) {
		enterAnim = enter;
		return this;
	}

	public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
		return setCustomAnimations(enter, exit);
	}

	public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
		tx.add(containerViewId, fragment, tag);
		return entering(fragment);
	}

	public FragmentTransaction add(Fragment fragment, String tag) {
		tx.add(fragment, tag);
		return entering(fragment);
	}

	public FragmentTransaction remove(Fragment fragment) {
		tx.remove(fragment);
		return this;
	}

	public FragmentTransaction replace(int containerViewId, Fragment fragment) {
		tx.replace(containerViewId, fragment);
		return entering(fragment);
	}

	public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
		tx.replace(containerViewId, fragment, tag);
		return entering(fragment);
	}

	public int g() { return f(); }

	// Both commits allow state loss; as in androidx, the host's main-thread handler runs them. They stand
	// for commit() and commitAllowingStateLoss(); the callers do not show which is which, so they keep their names.
	public int f() {
		// Unlike androidx's commit(), neither commit throws IllegalStateException after the host
		// has saved its state.
		return tx.commitAllowingStateLoss();
	}

	private FragmentTransaction entering(Fragment fragment) {
		fragment.nextAnim = enterAnim;
		return this;
	}
}
