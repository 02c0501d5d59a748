/*
 * A sit-out dialog that can't be cancelled and shows a fixed text with a single cancel button.
 * Building the view turns off the screen manager's click filter when an activity is attached.
 * Cancel plays a click, calls c2, then clears the game's sittingOut flag.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.utils.BaseDialogFragment;

public class SitOutDialog extends BaseDialogFragment implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Back presses and taps outside the dialog do nothing, so the cancel button is the only
		// way to leave.
		setCancelable(false);

		View view = inflater.inflate(R.layout.dialog_sitout, container, false);

		// Set text
		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setText(R.string.SitOutText);

		// Set listener
		view.findViewById(R.id.button_cancel).setOnClickListener(this);

		// MainActivity
		MainActivity a = (MainActivity) getActivity();

		// If MainActivity not null
		if (a != null)
		{
			a.screenManager.disableClickFilter();
		}

		// Return view
		return view;
	}

	@Override
	public void onClick(View view)
	{
		// MainActivity
		MainActivity a = (MainActivity) getActivity();

		// If MainActivity is null
		if (a == null)
		{
			// When the dialog has no activity, the click is dropped and sittingOut stays set.
			return;
		}

		// Cancel
		if (view.getId() == R.id.button_cancel)
		{
			a.soundManager.playSound(R.raw.click);

			c2();

			// Cancel sit out
			a.game.sittingOut = false;
		}
	}
}
