// Stand-in for androidx.fragment.app.Fragment: an android.app.Fragment under the names this project
// calls and overrides. Written from this project's callers; only the members they call.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.animation.Animation;

public class Fragment extends android.app.Fragment {

	int nextAnim; // enter animation (R.anim id or 0) set by the transaction that adds this fragment

	// The real names (getChildFragmentManager, getFragmentManager) are android.app.Fragment's own,
	// final and of the framework's type, so these two keep the names the callers use.
	public FragmentManager B() { return new FragmentManager(getChildFragmentManager()); }

	public FragmentManager K() {
		android.app.FragmentManager fm = getFragmentManager();
		return fm == null ? null : new FragmentManager(fm);
	}

	// android.app fragments have no view animations: the stand-in calls this once the view is in place.
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) { return null; }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This is only ever called with transit 0 and enter true, so unlike androidx, exit and pop
		// animations never play.
		Animation enter = onCreateAnimation(0, true, nextAnim);
		nextAnim = 0;
		if (enter != null && getView() != null)
			getView().startAnimation(enter);
	}
}
