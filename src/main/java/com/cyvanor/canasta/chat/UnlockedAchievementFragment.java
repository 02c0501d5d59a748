/*
 * Shows a popup for one newly unlocked achievement, chosen by the index passed to the constructor.
 * The popup's title, label and icon come from the activity's playerLimits. Tapping the background,
 * tapping OK or going back all close the popup through handleBack. handleBack removes the popup
 * and then asks playerLimits to show the next reward.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

public class UnlockedAchievementFragment extends BaseFragment implements View.OnClickListener, BackHandler
{
	private int achievementIndex;
	private View rootView;

	public UnlockedAchievementFragment(int achievementIndex)
	{
		this.achievementIndex = achievementIndex;
	}

	/**
	 * Must run after rootView is inflated; when there is no activity, the layout keeps its default
	 * content.
	 */
	private void populateContent()
	{
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
		{
			((TextView) rootView.findViewById(R.id.title)).setText(activity.serverConnection.playerLimits.getTitle(achievementIndex));
			((TextView) rootView.findViewById(R.id.text)).setText(activity.serverConnection.playerLimits.getLabel(achievementIndex));
			((ImageView) rootView.findViewById(R.id.icon)).setImageResource(activity.serverConnection.playerLimits.getIconRes(achievementIndex));

			// Asks for a new layout pass because the new text and icon can change the popup's
			// size.
			rootView.requestLayout();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.unlocked_achievement, container, false);
		populateContent();
		rootView.setOnClickListener(this);
		rootView.findViewById(R.id.button_ok).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v)
	{
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;

		// Taps that hit neither the background nor OK are ignored and play no sound.
		if (v == rootView || v.getId() == R.id.button_ok)
		{
			activity.soundManager.playSound(R.raw.click);
			handleBack();
		}
	}

	@Override
	public boolean handleBack()
	{
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
		{
			activity.screenManager.removeFragment(this);
			// Runs only while the activity exists, and only after this popup has been removed.
			activity.serverConnection.playerLimits.showNextReward();
		}
		return true;
	}
}
