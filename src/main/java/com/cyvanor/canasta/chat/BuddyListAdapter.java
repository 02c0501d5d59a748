/*
 * Supplies a list view with buddy player ids taken from the SmartFox buddy manager. filter
 * rebuilds and sorts the id list, then notifies the view. getView inflates a row only when none is
 * recycled and leaves the row's content to gameTable.bindView. It passes bindView the friends flag
 * saved by the last filter call, so filter must run before rows are drawn.
 */
package com.cyvanor.canasta.chat;

import android.view.LayoutInflater;

import java.util.ArrayList;

public class BuddyListAdapter extends android.widget.BaseAdapter {
	ArrayList<java.lang.Integer>buddyIds;
	private com.cyvanor.canasta.MainActivity activity;
	private boolean showingFriends;
	public BuddyListAdapter ( com.cyvanor.canasta.MainActivity a ) {
		super();
		
		activity = a;
		buddyIds = new ArrayList<java.lang.Integer>();
	}

	@Override
	public java.lang.Integer getItem ( int index ) {
		return buddyIds.get(index);
	}

	/**
	 * Each buddy name is parsed as an integer player id, so a non-numeric name throws
	 * NumberFormatException. The pattern is matched case-insensitively against display names, and
	 * an empty pattern keeps every buddy on the chosen side.
	 */
	public void filter ( boolean friends, java.lang.String pattern) {
		showingFriends = friends;
		java.lang.String p = pattern.toLowerCase();
		java.util.List < sfs2x.client.entities.Buddy > items = activity.serverConnection.smartFox.getBuddyManager().getBuddyList();
		buddyIds.clear();
		for (sfs2x.client.entities.Buddy buddy: items) {
			int id = Integer.parseInt(buddy.getName());
			// With friends true only unblocked buddies pass; with friends false only blocked ones
			// do.
			if (buddy.isBlocked() != friends && activity.serverConnection.getDisplayName(id).toLowerCase().contains(p))
			{
				buddyIds.add(id);
			}
		}
		// Ties in display name fall back to ascending player id, which gives a fixed order.
		java.util.Collections.sort(buddyIds, new java.util.Comparator<java.lang.Integer>()
			{
				@Override
				public int compare ( java.lang.Integer id1, java.lang.Integer id2 ) {
					int compare = activity.serverConnection.getDisplayName(id1).compareTo(activity.serverConnection.getDisplayName(id2));
					if ((compare != 0))
					{
						return compare;
					} else
					{
						return id1 - id2;
					}
				}
			});
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount (  ) {
		return buddyIds.size();
	}

	@Override
	public long getItemId ( int index ) {
		// The row id is the position, not the player id.
		return (long)index;
	}

	@Override
	public android.view.View getView ( int index, android.view.View view, android.view.ViewGroup vg ) {
		if ((view == null))
		{
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(com.cyvanor.canasta.R.layout.avatar_with_name_small, vg, false);
			((android.widget.TextView)view.findViewById(com.cyvanor.canasta.R.id.name)).setTypeface(activity.screenManager.typeface);
		}
		int playerId = this.getItem(index);
		activity.serverConnection.gameTable.bindView(playerId, showingFriends, view);
		return view;
	}
}
