package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseDialogFragment;

/**
 * Blocking "connecting" dialog. Back is swallowed for its first 15 seconds.
 */
public class ConnectingFragment extends BaseDialogFragment implements BackHandler
{
	// Track the time this fragment was created
	private long createdTime = System.currentTimeMillis();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.connecting_screen, container, false);
	}

	/**
	 * Always returns true. The dialog is removed only when more than 15000 ms have passed since
	 * construction. For example, back pressed 10 s after creation does nothing.
	 */
	@Override
	public boolean handleBack()
	{
		// If 15s have passed back is enabled
		if (createdTime + 15000L < System.currentTimeMillis())
		{
			// MainActivity
			MainActivity a = (MainActivity) getActivity();

			// If MainActivity is null
			if (a == null)
			{
				return true;
			}

			// Remove dialog
			a.showScreen(ScreenCommand.REMOVE_CONNECTING);
		}

		return true;
	}
}
