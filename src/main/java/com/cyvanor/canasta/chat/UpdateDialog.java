/*
 * Asks a yes/no update question, and the text depends on whether an update is required. Yes closes
 * the dialog and shows the rate screen. No only closes it. Both buttons play a click first.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BaseDialogFragment;

public class UpdateDialog extends BaseDialogFragment implements View.OnClickListener
{
	/**
	 * True shows NeedUpdate and false shows CanUpdate; the buttons act the same in both cases.
	 */
	boolean needsUpdate;

	public UpdateDialog(boolean needsUpdate)
	{
		this.needsUpdate = needsUpdate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_yes_no, container, false);

		// Set text
		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setText(needsUpdate ? R.string.NeedUpdate : R.string.CanUpdate);

		// Set listeners
		view.findViewById(R.id.button_yes).setOnClickListener(this);
		view.findViewById(R.id.button_no).setOnClickListener(this);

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
			// With no attached activity, no sound plays and the dialog stays open.
			return;
		}

		// Play click sound
		a.soundManager.playSound(R.raw.click);

		// Get clicked view
		switch (view.getId())
		{
		// Yes
		case R.id.button_yes:
		{
			// Go back
			closeDialog();

			// Show rate screen
			a.showScreen(ScreenCommand.RATE);
		}
		// Without this break, yes would fall through to the no case and call closeDialog a second
		// time.
		break;

		// No
		case R.id.button_no:
		{
			// Go back
			closeDialog();
		}
		break;
		}
	}
}
