package com.cyvanor.canasta.chat;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvanor.canasta.GameRules;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenManager;
import com.cyvanor.canasta.session.RoomVariables;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.Collections;
import java.util.List;

import sfs2x.client.entities.Room;

/**
 * Adapter over the rooms in the "Friendly_Games" group. Each row shows the name, seats, rating,
 * two rule values, the player names and a buddy or lock icon.
 */
public class RoomListAdapter extends BaseAdapter
{
	// MainActivity
	MainActivity activity;

	// List of rooms
	List<Room> rooms;

	public RoomListAdapter(MainActivity activity)
	{
		this.activity = activity;
		// Runs in the constructor so that rooms is never null when the list first asks getCount.
		refresh();
	}

	public void refresh()
	{
		// Get the list of rooms from the lobby
		List<Room> newRooms = activity.serverConnection.smartFox.getRoomListFromGroup("Friendly_Games");

		// Sort room list
		try
		{
			// Sorting is best effort. Any exception from building or applying the comparator is
			// swallowed, and the list keeps whatever order it has.
			RoomComparator comparator = new RoomComparator(activity.serverConnection.getPlayerRating(activity.serverConnection.getMyId()),
					activity.serverConnection.smartFox.getBuddyManager().getBuddyList());
			Collections.sort(newRooms, comparator);
		}
		catch (Exception e)
		{
		}

		// The new list replaces the old one only after sorting, so the rows are never read from a
		// list that is still being sorted.
		rooms = newRooms;

		// Notify that data has changed
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return rooms.size();
	}

	@Override
	public Object getItem(int position)
	{
		return rooms.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Try to get view
		View view = convertView;

		// If view doesn't exist create it
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with false takes the parent's layout params without attaching the
			// row. The ListView attaches it itself.
			view = inflater.inflate(R.layout.room_item, parent, false);

			// Apply typeface to text
			TextView textView = (TextView) view.findViewById(R.id.room_name);
			// The typeface is set only when a row is first inflated. Recycled rows keep it.
			textView.setTypeface(activity.screenManager.typeface);
			textView = (TextView) view.findViewById(R.id.players);
			textView.setTypeface(activity.screenManager.typeface);
			textView = (TextView) view.findViewById(R.id.seats);
			textView.setTypeface(activity.screenManager.typeface);
			textView = (TextView) view.findViewById(R.id.rating);
			textView.setTypeface(activity.screenManager.typeface);
			textView = (TextView) view.findViewById(R.id.cards_drawn);
			textView.setTypeface(activity.screenManager.typeface);
			textView = (TextView) view.findViewById(R.id.canastas_needed);
			textView.setTypeface(activity.screenManager.typeface);
		}	

		// Get item for position
		Room entry = (Room) getItem(position);

		// A room missing "s", "u" or "p" throws out of this block. Any field not yet set keeps
		// what the view showed before, which on a recycled row belongs to another room.
		try
		{
			// Assign content
			((TextView) view.findViewById(R.id.room_name)).setText(entry.getName());

			// Determine formatting for seats
			String seatsText;
			// A started game shows only the user count, for example "3". Otherwise it shows
			// count/max, for example "3/4".
			boolean isStarted = entry.getVariable("s").getBoolValue();

			// If the game has started
			if (isStarted)
			{
				seatsText = String.format("%d", entry.getUserCount());
			}
			else
			{
				seatsText = String.format("%d/%d", entry.getUserCount(), entry.getMaxUsers());
			}

			((TextView) view.findViewById(R.id.seats)).setText(seatsText);
			// A room without "r" shows a rating of 0.
			if(entry.containsVariable("r"))
			{
				((TextView) view.findViewById(R.id.rating)).setText(String.format("%d", entry.getVariable("r").getIntValue()));
			}
			else
			{
				// No rating set
				((TextView) view.findViewById(R.id.rating)).setText(String.format("%d", 0));
			}
			// When "f" is 2 or more, both rule columns show two question signs and the rule bytes
			// are not read.
			if(entry.containsVariable("f") && 1 < entry.getVariable("f").getIntValue())
			{
				// Newer version game
				((TextView) view.findViewById(R.id.cards_drawn)).setText(activity.getString(R.string.QuestionSign) + activity.getString(R.string.QuestionSign));
				((TextView) view.findViewById(R.id.canastas_needed)).setText(activity.getString(R.string.QuestionSign) + activity.getString(R.string.QuestionSign));
			}
			else
			{
				GameRules rules = new GameRules();
				// The rule bytes sit under key "u" inside the room variable "u".
				rules.loadFromBytes(((SFSObject) RoomVariables.getRoomVariable(entry, "u")).getByteArray("u"));
				((TextView) view.findViewById(R.id.cards_drawn)).setText(String.format("%d", rules.cardsDrawn));
				((TextView) view.findViewById(R.id.canastas_needed)).setText(String.format("%d", rules.canastasNeeded));
			}

			// Get list of players
			ISFSArray playerList = entry.getVariable("p").getSFSArrayValue();
			// Names are joined with ", " and no trailing separator, for example "A, B, C". Each
			// entry needs "n" and "id".
			String players = "";

			// Keep track of buddies
			boolean foundBuddy = false;

			// Format string of players
			for (int i = 0; i < playerList.size(); i++)
			{
				ISFSObject player = playerList.getSFSObject(i);
				players += player.getUtfString("n") + ((i < playerList.size() - 1) ? ", " : "");

				if (activity.serverConnection.isBuddyAvailable(player.getInt("id")))
				{
					foundBuddy = true;
				}
			}

			// Assign player string
			((TextView) view.findViewById(R.id.players)).setText(players);


			// Get the bitmap keys
			String buddyKey = null;
			String lockKey = null;

			// Determine icon for buddies
			if (foundBuddy)
			{
				buddyKey = "key_smile";
			}

			// Determine icon for blocked rooms
			if (RoomVariables.isBarred(activity.serverConnection.getMyId(), entry))
			{
				// A block takes priority over a password, so at most one lock-type icon is picked.
				lockKey = "key_block2";
			}
			// Room is locked
			else if (entry.isPasswordProtected())
			{
				lockKey = "key_lock";
			}

			// Both buddy and lock
			if (buddyKey != null && lockKey != null)
			{
				// LayerDrawable draws the first item at the bottom, so the lock icon is painted
				// over the buddy icon.
				Drawable drawables[] = new Drawable[]
						{
								new BitmapDrawable(activity.getResources(), activity.cardBitmapCache.getBitmap(buddyKey)),
								new BitmapDrawable(activity.getResources(), activity.cardBitmapCache.getBitmap(lockKey)),
						};
				ScreenManager.setViewBackground(view.findViewById(R.id.icon), new LayerDrawable(drawables));
			}
			// No buddy and no lock
			else if (buddyKey == null && lockKey == null)
			{
				view.findViewById(R.id.icon).setBackgroundResource(R.drawable.room_icon_empty);
			}
			// Show icon for found buddies or locks
			else
			{
				ScreenManager.setViewBackground(view.findViewById(R.id.icon),
						new BitmapDrawable(activity.getResources(), activity.cardBitmapCache.getBitmap(buddyKey != null ? buddyKey : lockKey)));
			}
		}
		catch (Exception e)
		{
			// Ignore rooms with missing data
		}

		// Lay out
		view.requestLayout();

		// Return view
		return view;
	}
}
