/*
 * Lets the player search for other players by nickname, email or numeric id. Each button reads its
 * own input field, checks it, and passes the query to the server connection. The search request is
 * simply not sent when the input is invalid. The id search row is shown only to a logged-in player
 * whose own id is 10 or lower. Tapping the background closes the fragment.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

public class FindFriendsFragment extends BaseFragment implements View.OnClickListener, BackHandler
{
	private View rootView;

	private String getNickname()
	{
		// Newlines become spaces before trimming, so a multi-line entry is searched as a single
		// line.
		return ((EditText) rootView.findViewById(R.id.edit_nickname)).getText().toString().replace('\n', ' ').trim();
	}

	private String getEmail()
	{
		// Lowercased after trimming, so the email search ignores case.
		return ((EditText) rootView.findViewById(R.id.edit_email)).getText().toString().replace('\n', ' ').trim().toLowerCase();
	}

	private boolean isNicknameValid()
	{
		String nickname = getNickname();
		return nickname != null && nickname.length() >= 1;
	}

	private boolean isEmailValid()
	{
		String email = getEmail();
		return email != null && email.length() >= 5 && email.contains("@") && email.contains(".");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.find_friends, container, false);

		rootView.findViewById(R.id.button_find_name).setOnClickListener(this);
		rootView.findViewById(R.id.button_find_email).setOnClickListener(this);
		rootView.findViewById(R.id.button_find_id).setOnClickListener(this);

		MainActivity activity = (MainActivity) getActivity();
		// Hides the id search when there is no activity, when the player is not logged in, or when
		// their own id is above 10; for example, id 11 hides it.
		if (activity == null || !activity.serverConnection.isLoggedIn() || activity.serverConnection.getMyId() > 10)
		{
			rootView.findViewById(R.id.label_id).setVisibility(View.GONE);
			((View) rootView.findViewById(R.id.button_find_id).getParent()).setVisibility(View.GONE);
		}

		rootView.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v)
	{
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;

		// The click sound plays for every tap, including taps whose input then fails validation.
		activity.soundManager.playSound(R.raw.click);

		if (v == rootView)
			handleBack();

		if (v.getId() == R.id.button_find_name)
		{
			if (isNicknameValid())
				activity.serverConnection.findPlayerByNickname(getNickname());
		}

		if (v.getId() == R.id.button_find_email)
		{
			if (isEmailValid())
				activity.serverConnection.findPlayerByEmail(getEmail());
		}

		if (v.getId() == R.id.button_find_id)
		{
			try
			{
				// Empty, non-numeric and out-of-range input such as "99999999999" all make
				// parseInt throw, so no request is sent.
				activity.serverConnection.findPlayerById(Integer.parseInt(((EditText) rootView.findViewById(R.id.edit_id)).getText().toString()));
			} catch (NumberFormatException e)
			{
				// Empty or non-numeric id, nothing to search for
			}
		}
	}

	@Override
	public boolean handleBack()
	{
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
			activity.screenManager.removeFragment(this);
		return true;
	}
}
