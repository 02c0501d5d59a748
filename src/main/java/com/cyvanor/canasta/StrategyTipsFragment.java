/*
 * Shows a screen of strategy tips: it inflates the layout, fills its text view with the tips text
 * after localizing the digits, and changes the activity container's background color. Pressing
 * back returns to the menu screen.
 */
package com.cyvanor.canasta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;
import com.cyvanor.canasta.utils.DigitLocalizer;

public class StrategyTipsFragment extends BaseFragment implements BackHandler {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.strategy_tips, container, false);
		TextView textView = ret.findViewById(R.id.text);
		// The tips text passes through DigitLocalizer before display.
		textView.setText(DigitLocalizer.localizeDigits(getString(R.string.TextStrategyTips)));
		getActivity().findViewById(R.id.container).setBackgroundColor(0xFFE9E0AF);
		return ret;
	}

	@Override
	public boolean handleBack() {
		MainActivity ma = (MainActivity) getActivity();
		if (ma != null)
			ma.showScreen(ScreenCommand.MENU);
		// Returns true even when the activity is null, so back is always consumed here.
		return true;
	}
}
