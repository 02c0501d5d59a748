/*
 * Shows a given text in a dialog with one OK button, and the text scrolls when it is too long.
 * Pressing OK plays a click and closes the dialog. Subclasses replace onClick to add steps after
 * closing.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.utils.BaseDialogFragment;

public class MessageDialog extends BaseDialogFragment implements View.OnClickListener
{
	private String text;

	public MessageDialog(String text)
	{
		this.text = text;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_ok, container, false);

		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setText(text);
		// Without a movement method the TextView cuts off long text instead of letting it scroll.
		tv.setMovementMethod(new ScrollingMovementMethod());

		// Set listener
		view.findViewById(R.id.button_ok).setOnClickListener(this);

		// Return view
		return view;
	}

	@Override
	public void onClick(View view)
	{
		MainActivity a = (MainActivity) getActivity();

		// If MainActivity is null
		if (a == null)
		{
			// When the dialog has no activity, the click is ignored and the dialog stays open.
			return;
		}

		// OK
		if (view.getId() == R.id.button_ok)
		{
			a.soundManager.playSound(R.raw.click);

			// Close dialog
			closeDialog();
		}
	}
}
