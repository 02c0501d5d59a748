package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

import java.util.List;

/**
 * Full-screen list of found players. A tap on the background removes the fragment.
 */
public class FoundPlayersFragment extends BaseFragment implements View.OnClickListener, BanListener, BackHandler
{
	// Layout of this fragment
	private View layout;

	// List of players found
	private List<Integer> playerIds;

	public FoundPlayersFragment(List<Integer> playerIds)
	{
		// The list is kept as given. The adapter treats null as an empty list.
		this.playerIds = playerIds;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Make Layout
		layout = inflater.inflate(R.layout.found_players_list, container, false);

		// MainActivity
		MainActivity a = (MainActivity) getActivity();
		
		// New player list
		FoundPlayersAdapter playerAdapter = new FoundPlayersAdapter(a, playerIds);
		((ListView) layout.findViewById(R.id.players)).setAdapter(playerAdapter);
		
		// Set on click listener
		layout.setOnClickListener(this);
		
		// Return view
		return layout;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// MainActivity
		MainActivity a = (MainActivity) getActivity();

		// If MainActivity not null
		if (a != null)
		{
			// If another found players fragment is available
			boolean otherBuddyFound = false;
			
			// Get all fragments
			List<Fragment> fragments = a.getSupportFragmentManager().getFragments();
			
			// If list isn't null
			if (fragments != null)
			{
				// For all Fragments in list
				for (Fragment fragment : fragments)
				{
					// If another found players fragment is found
					if (fragment != this && fragment instanceof FoundPlayersFragment)
					{
						// Set flag
						otherBuddyFound = true;
					}
				}
			}
			
			// If no other found players fragment found
			if (!otherBuddyFound)
			{
				// Runs only when no other FoundPlayersFragment is among the activity's fragments.
				// With two open, the first to go skips this call.
				a.serverConnection.playerDirectory.clearFlags(64);
			}
		}
	}
	
	@Override
	public void onBanUpdated(int playerId)
	{
		// MainActivity
		MainActivity a = (MainActivity) getActivity();
		
		// If MainActivity is null
		if (a == null)
		{
			return;
		}
		
		// Get user view
		View userView = layout.findViewWithTag(playerId);
		
		// If user view found
		if (userView != null)
		{
			a.serverConnection.gameTable.bind(playerId, userView);
		}
		
		// Called whether or not a matching row was found.
		refreshAvatars();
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

		// Go back
		if (view == layout)
		{
			// Play click
			a.soundManager.playSound(R.raw.click);
			
			handleBack();
		}
	}

	@Override
	public boolean handleBack()
	{
		// MainActivity
		MainActivity a = (MainActivity) getActivity();

		// If MainActivity not null
		if (a != null)
		{
			a.screenManager.removeFragment(this);
		}

		// Back is always consumed.
		return true;
	}
}
