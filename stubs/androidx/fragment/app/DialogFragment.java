// Stand-in for androidx.fragment.app.DialogFragment: added with no container its view is shown in
// an android.app.Dialog; added into a container it is a plain fragment. Written from this project's
// callers; only the members they call.
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;

/**
 * The dialog is always a plain Dialog built in onGetLayoutInflater; unlike the library, there is
 * no onCreateDialog for a subclass to override.
 */
public class DialogFragment extends Fragment {

	public static final int STYLE_NO_TITLE = 1;

	private int style, theme;
	private boolean cancelable = true, dismissed;
	private Dialog dialog;

	// A theme of 0 keeps the one set before (the caller sets the theme, then onCreate sets the style).
	public void setStyle(int style, int theme) {
		this.style = style;
		if (theme != 0)
			this.theme = theme;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		if (dialog != null)
			dialog.setCancelable(cancelable);
	}

	// Both dismiss names close the dialog and remove the fragment. They stand for dismiss() and
	// dismissAllowingStateLoss(); the callers do not show which is which, so they keep their names.
	public void c2() {
		if (dismissed)
			return;
		dismissed = true;
		if (dialog != null)
			dialog.dismiss();
		FragmentManager fm = K();
		if (fm != null)
			fm.beginTransaction().remove(this).f();
	}

	public void o2() { c2(); }

	// The view of a fragment with no container is inflated in the dialog's themed context.
	@Override
	public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		if (getId() != 0)
			return super.onGetLayoutInflater(savedInstanceState);
		dialog = new Dialog(getActivity(), theme);
		if (style == STYLE_NO_TITLE)
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog.getLayoutInflater();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dismissed = false;
		if (dialog == null)
			return;
		if (getView() != null)
			dialog.setContentView(getView());
		dialog.setCancelable(cancelable);
		dialog.setOnDismissListener(d -> c2()); // back or touch outside removes the fragment too
	}

	@Override
	public void onStart() {
		super.onStart();
		if (dialog != null)
			dialog.show();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (dialog != null)
			dialog.hide();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (dialog != null) {
			dismissed = true;
			dialog.dismiss();
			dialog = null;
		}
	}
}
