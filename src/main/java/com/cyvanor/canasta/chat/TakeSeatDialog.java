package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.utils.BaseDialogFragment;

/**
 * Yes/no prompt. Yes closes the dialog, then requests seatIndex through takeSeat. No only closes
 * it.
 */
public class TakeSeatDialog extends BaseDialogFragment implements View.OnClickListener
{
	// Seat index
	int seatIndex;

	public TakeSeatDialog(int seatIndex)
	{
		// Passed unchanged to a.serverConnection.takeSeat.
		this.seatIndex = seatIndex;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_yes_no, container, false);

		// Set text
		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setText(R.string.TakeSeatText);

		// Set listeners
		view.findViewById(R.id.button_yes).setOnClickListener(this);
		view.findViewById(R.id.button_no).setOnClickListener(this);

		// Return view
		return view;
	}

	/**
	 * The click sound plays for any view id. Only the yes and no buttons close the dialog.
	 */
	@Override
	public void onClick(View view)
	{
		// MainActivity
		MainActivity a = (MainActivity) getActivity();

		// If MainActivity is null
		if (a == null)
		{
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

			// Request seat
			a.serverConnection.takeSeat(seatIndex);
		}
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
