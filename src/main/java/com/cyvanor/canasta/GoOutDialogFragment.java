/*
 * Shows a yes/no prompt about going out, placed where the game table view suggests for its
 * measured size, and passes the answer to the current game's answerGoOut. A back press leaves
 * instead: online games get the leave-game dialog, offline games the menu.
 */
package com.cyvanor.canasta;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

public class GoOutDialogFragment extends BaseFragment implements View.OnClickListener, BackHandler {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// content of dialog is fixed
		View v = inflater.inflate(R.layout.dialog_go_out, container, false);
		v.findViewById(R.id.button_yes).setOnClickListener(this);
		v.findViewById(R.id.button_no).setOnClickListener(this);

		// apply typeface
		((MainActivity)getActivity()).screenManager.applyTypeface(v);

		// calculate optimal position on dialog
		v.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
		);
		// The view was measured with unspecified specs so getPopupPosition gets its natural width
		// and height; without a GAME fragment of type GameTableView the inflated layout params
		// stay unchanged.
		Fragment fgm = K().findFragmentByTag("GAME");
		if (fgm != null && (fgm instanceof GameTableView)) {
			int[] pos = ((GameTableView) fgm).getPopupPosition(v.getMeasuredWidth(), v.getMeasuredHeight());
			FrameLayout.LayoutParams pars = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
			// pos[0] becomes the left margin and pos[1] the top margin, both from the top-left
			// corner.
			pars.setMargins(pos[0], pos[1], 0, 0);
			v.setLayoutParams(pars);
		}

		// return built view
		return v;
	}

	@Override
	public void onClick(View v) {

		// Does nothing once the fragment is detached from its activity.
		if (((MainActivity)getActivity()) == null)
			return;

		// current game
		CanastaGame game = ((MainActivity)getActivity()).game;

		switch (v.getId()) {
		case R.id.button_yes:
			game.answerGoOut(true, true);
			break;
		case R.id.button_no:
			game.answerGoOut(false, true);
			break;
		}
	}

	@Override
	public boolean handleBack() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return true;
		else {
			// Both branches return true, so MainActivity never pops the back stack for this
			// fragment.
			activity.showScreen(((MainActivity) getActivity()).game.onlineMode ? ScreenCommand.DIALOG_LEAVE_GAME : ScreenCommand.MENU);
			return true;
		}
	}
}
