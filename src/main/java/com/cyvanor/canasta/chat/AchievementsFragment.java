/*
 * Shows the achievement list in a full-screen view backed by AchievementsAdapter. A tap anywhere
 * on the root view plays a click and goes through handleBack, so tapping and the back action close
 * the screen the same way.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

public class AchievementsFragment extends BaseFragment implements View.OnClickListener, BackHandler
{
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.achievements, container, false);

		MainActivity activity = (MainActivity) getActivity();

		((ListView) rootView.findViewById(R.id.achievements)).setAdapter(new AchievementsAdapter(activity));

		// Only the root view is registered here, so taps that the list rows do not consume close
		// the screen.
		rootView.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v)
	{
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;

		if (v == rootView)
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
			activity.screenManager.removeFragment(this);
		// Reports the back action as handled in every case, even when the activity is already gone
		// and nothing was removed.
		return true;
	}
}
