package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;
import com.smartfoxserver.v2.entities.data.ISFSArray;

import java.util.List;

import sfs2x.client.entities.Room;

/**
 * Lobby screen listing the friendly rooms. A tap on the background acts like back.
 */
public class RoomListFragment extends BaseFragment implements BackHandler, AdapterView.OnItemClickListener, View.OnClickListener, RoomListListener, BanListener
{
	// List adapter
	private RoomListAdapter roomAdapter;

	/**
	 * Lets the header labels wrap onto two lines. The header row has no players column.
	 */
	private void styleTitleLines()
	{
		// Hide players column
		rootView.findViewById(R.id.players).setVisibility(View.GONE);

		// Name
		((TextView) rootView.findViewById(R.id.title).findViewById(R.id.room_name)).setSingleLine(false);
		((TextView) rootView.findViewById(R.id.title).findViewById(R.id.room_name)).setMaxLines(2);

		// Cards drawn
		((TextView) rootView.findViewById(R.id.title).findViewById(R.id.cards_drawn)).setSingleLine(false);
		((TextView) rootView.findViewById(R.id.title).findViewById(R.id.cards_drawn)).setMaxLines(2);

		// Canastas needed
		((TextView) rootView.findViewById(R.id.title).findViewById(R.id.canastas_needed)).setSingleLine(false);
		((TextView) rootView.findViewById(R.id.title).findViewById(R.id.canastas_needed)).setMaxLines(2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		trackOrientation();

		// Get layout
		rootView = inflater.inflate(R.layout.room_list, container, false);

		// Set button listeners
		rootView.findViewById(R.id.button_new_table).setOnClickListener(this);

		styleTitleLines();

		// MainActivity
		MainActivity a = (MainActivity) getActivity();

		// Add adapter
		roomAdapter = new RoomListAdapter(a);
		((ListView) rootView.findViewById(R.id.room_list)).setAdapter(roomAdapter);

		// Set item listener
		((ListView) rootView.findViewById(R.id.room_list)).setOnItemClickListener(this);

		// Set on click listener
		rootView.setOnClickListener(this);

		// If list is empty
		if (((ListView) rootView.findViewById(R.id.room_list)).getAdapter().getCount() == 0)
		{
			// With no rooms, the header and list are hidden. onRefresh shows them again once rooms
			// arrive.
			rootView.findViewById(R.id.title).setVisibility(View.GONE);
			rootView.findViewById(R.id.room_list).setVisibility(View.GONE);
		}

		// Return view
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// MainActivity
		MainActivity a = (MainActivity) getActivity();

		// If MainActivity is null
		if (a == null)
		{
			return;
		}
		
		a.serverConnection.onRoomListPaused();
	}

	@Override
	public void onBanUpdated(int playerId)
	{
		// MainActivity
		MainActivity a = (MainActivity) getActivity();

		// If MainActivity is null
		if (a == null)
		{
			// The list is redrawn only if the player sits in some room of the group.
			return;
		}

		// Get room list
		List<Room> rooms = a.serverConnection.smartFox.getRoomListFromGroup("Friendly_Games");

		// For each room
		for (Room room : rooms)
		{
			// Check players
			if (room.containsVariable("p"))
			{
				// List of players
				ISFSArray sfsa = room.getVariable("p").getSFSArrayValue();

				// For all players
				for (int pl = 0; pl < sfsa.size(); pl++)
				{
					// If player id matches
					if (playerId == sfsa.getSFSObject(pl).getInt("id"))
					{
						// Update display
						roomAdapter.notifyDataSetChanged();
						// One notifyDataSetChanged redraws every row, so the scan stops at the
						// first match.
						return;
					}
				}
			}
		}
	}

	/**
	 * roomId is not used. Emptiness is taken from the adapter after refresh.
	 */
	@Override
	public void onRefresh(int roomId)
	{
		// Refresh data
		roomAdapter.refresh();

		// If list is empty
		if (((ListView) rootView.findViewById(R.id.room_list)).getAdapter().getCount() == 0)
		{
			rootView.findViewById(R.id.title).setVisibility(View.GONE);
			rootView.findViewById(R.id.room_list).setVisibility(View.GONE);
		}
		else
		{
			rootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.room_list).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v)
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

		// If screen clicked
		if (v == rootView)
		{
			// The button check below still runs. A tap on the root view does not match the button
			// id.
			handleBack();
		}

		// Button new table
		if (v.getId() == R.id.button_new_table)
		{
			// Create room
			a.screenManager.addScreen(new RoomCreatorFragment());
		}
	}

	/**
	 * Rooms with "f" of 2 or more cannot be entered and show a message instead. A joined room
	 * opens directly. Any other room opens its details.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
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

		// Get selected room
		Room room = (Room) parent.getAdapter().getItem(position);

		// If joining table that requires latest version
		if(room.containsVariable("f") && 1 < room.getVariable("f").getIntValue())
		{
			// Show text dialog
			a.screenManager.sendCommand(ScreenCommand.DIALOG_SHOW_TEXT, 
					getString(R.string.NewerVersionGame));
		}
		else // If request is valid then spectate or join table
		{
			// If player joined room
			if (room.isJoined())
			{
				// Show already connected room
				a.showScreen(ScreenCommand.SHOW_ROOM);
			}
			// Player not joined room
			else
			{
				// Show room details
				a.screenManager.sendCommand(ScreenCommand.ROOM_DETAILS, room);
			}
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
			a.showScreen(ScreenCommand.ONLINE_MENU);
		}

		// Back is always consumed, even when the activity is gone.
		return true;
	}
}
