// Stand-in for androidx.fragment.app.w, the minified name of FragmentTransaction (which extends it).
// Written from this project's callers; only the members they call on a w.
package androidx.fragment.app;

public abstract class w {
	public abstract w l(int containerViewId, Fragment fragment);
	public abstract w m(int containerViewId, Fragment fragment, String tag);
	public abstract int f();
}
