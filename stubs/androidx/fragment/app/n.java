// Stand-in for androidx.fragment.app.n, the minified name of FragmentManager (which extends it).
// Written from this project's callers; only the members they call on an n.
package androidx.fragment.app;

public abstract class n {
	public abstract w l();
}
