/*
 * Shows the same OK dialog as its parent, but after closing it asks the player limits to show the
 * next reward. So each dismissal moves the server queue on one step.
 */
package com.cyvanor.canasta.chat;

import android.view.View;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;

public class ServerMessageDialog extends MessageDialog
{
	public ServerMessageDialog(String text)
	{
		super(text);
	}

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

		// OK
		if (view.getId() == R.id.button_ok)
		{
			a.soundManager.playSound(R.raw.click);

			// Close dialog
			closeDialog();
			
			// Continue server queue
			a.serverConnection.playerLimits.showNextReward();
		}
	}
}
