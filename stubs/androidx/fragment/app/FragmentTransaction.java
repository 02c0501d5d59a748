// Stand-in for androidx.fragment.app.FragmentTransaction: wraps an android.app.FragmentTransaction.
// Animations stay here (android.app takes only animators): each added fragment gets the enter
// animation id for its onCreateAnimation. Written from this project's callers; only the members they call.
package androidx.fragment.app;

import android.os.Looper;

public class FragmentTransaction extends w {

	private final android.app.FragmentManager fm;
	private final android.app.FragmentTransaction tx;
	private int enterAnim;

	FragmentTransaction(android.app.FragmentManager fm) {
		this.fm = fm;
		tx = fm.beginTransaction();
		// as in androidx, ops run in order (android.app reorders them when targeting API 26+)
		tx.setReorderingAllowed(false);
	}

	public FragmentTransaction setCustomAnimations(int enter, int exit) {
		enterAnim = enter;
		return this;
	}

	public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
		return setCustomAnimations(enter, exit);
	}

	public FragmentTransaction b(int containerViewId, Fragment fragment, String tag) {
		tx.add(containerViewId, fragment, tag);
		return entering(fragment);
	}

	public FragmentTransaction d(Fragment fragment, String tag) {
		tx.add(fragment, tag);
		return entering(fragment);
	}

	public FragmentTransaction k(Fragment fragment) {
		tx.remove(fragment);
		return this;
	}

	@Override
	public FragmentTransaction l(int containerViewId, Fragment fragment) {
		tx.replace(containerViewId, fragment);
		return entering(fragment);
	}

	@Override
	public FragmentTransaction m(int containerViewId, Fragment fragment, String tag) {
		tx.replace(containerViewId, fragment, tag);
		return entering(fragment);
	}

	public int g() { return f(); }

	// Both commits allow state loss and run at once on the main thread (else when the host's
	// handler gets to them). Committed while this manager is already executing, the running pass
	// picks the transaction up; after the host is destroyed it is dropped.
	@Override
	public int f() {
		int id = tx.commitAllowingStateLoss();
		if (Looper.myLooper() == Looper.getMainLooper() && !fm.isDestroyed()) {
			try {
				fm.executePendingTransactions();
			} catch (IllegalStateException e) {
				if (e.getMessage() == null || !e.getMessage().contains("already executing"))
					throw e;
			}
		}
		return id;
	}

	private FragmentTransaction entering(Fragment fragment) {
		fragment.nextAnim = enterAnim;
		return this;
	}
}
