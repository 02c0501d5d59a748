// Stand-in for androidx.fragment.app.Fragment: an android.app.Fragment under the names this project
// calls and overrides. Written from this project's callers; only the members they call.
package androidx.fragment.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class Fragment extends android.app.Fragment {

	int nextAnim; // enter animation (R.anim id or 0) set by the transaction that adds this fragment

	public FragmentActivity m() { return (FragmentActivity) getActivity(); }
	public Context C() { return getContext(); }
	public Resources X() { return getResources(); }
	public String e0(int resId) { return getString(resId); }
	public String f0(int resId, Object... args) { return getString(resId, args); }
	public CharSequence i0(int resId) { return getText(resId); }
	public View j0() { return getView(); }
	public boolean y0() { return isAdded(); }
	public int M() { return getId(); }
	public String g0() { return getTag(); }
	public Fragment Q() { return (Fragment) getParentFragment(); }
	public FragmentManager B() { return new FragmentManager(getChildFragmentManager()); }

	public FragmentManager K() {
		android.app.FragmentManager fm = getFragmentManager();
		return fm == null ? null : new FragmentManager(fm);
	}

	// Hooks under the minified names, called from the framework callbacks below. Empty by default,
	// so super calls and direct calls (c1) are safe.
	public void H0(Bundle savedInstanceState) {}
	public View L0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
	public void A0(Bundle savedInstanceState) {}
	public void e1() {}
	public void c1() {}
	public void X0() {}
	public void f1() {}
	public void M0() {}
	public void P0() {}

	// android.app fragments have no view animations: the stand-in calls this once the view is in place.
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) { return null; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		H0(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return L0(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		A0(savedInstanceState);
		Animation enter = onCreateAnimation(0, true, nextAnim);
		nextAnim = 0;
		if (enter != null && getView() != null)
			getView().startAnimation(enter);
	}

	@Override
	public void onStart() {
		super.onStart();
		e1();
	}

	@Override
	public void onResume() {
		super.onResume();
		c1();
	}

	@Override
	public void onPause() {
		X0();
		super.onPause();
	}

	@Override
	public void onStop() {
		f1();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		M0();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		P0();
		super.onDestroy();
	}
}
