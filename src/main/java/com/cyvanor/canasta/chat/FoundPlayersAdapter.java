/*
 * Supplies a list view with one row per player id from the list it was given. Rows are inflated
 * from found_player when none can be reused, and the game table's bind fills each row for its id.
 * The list is kept as the same reference that was passed in, not a copy.
 */
package com.cyvanor.canasta.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;

import java.util.List;

public class FoundPlayersAdapter extends BaseAdapter
{
	// MainActivity
	private MainActivity a;
	
	// List of buddies
	List<Integer> playerIds;

	public FoundPlayersAdapter(MainActivity a, List<Integer> playerIds)
	{
		this.a = a;
		this.playerIds = playerIds;
	}

	@Override
	public Integer getItem(int position)
	{
		return playerIds.get(position);
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, so the list view shows no rows and does not call getView.
		return playerIds == null ? 0 : playerIds.size();
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids are plain positions, so an id names a different player once the list's order
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Try to get view
		View view = convertView;
		
		// If view doesn't exist
		if (view == null)
		{
			// Create new
			LayoutInflater vi = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.found_player, parent, false);
			
			// Apply typeface to text
			TextView textView = (TextView) view.findViewById(R.id.name);
			// The typeface is set only when a row is first inflated, and recycled rows keep it, so
			// each later call goes straight to bind.
			textView.setTypeface(a.screenManager.typeface);
		}
		
		// Get item for position
		int playerId = getItem(position);
		
		// Show info in view
		a.serverConnection.gameTable.bind(playerId, view);
		
		return view;
	}
}
