/*
 * Feeds a ListView with a snapshot of the leaderboard held by serverConnection. refresh copies the
 * id list and its start offset under the list's lock, redraws, and clears leaderboardChanged. Each
 * row passes its player id to gameTable.bind and sets the rating and rank text here.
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

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LeaderboardAdapter extends BaseAdapter {
    private MainActivity activity;
    /**
     * A private copy taken in refresh, so rows read a stable list while the connection's list may
     * change.
     */
    ArrayList<Integer> playerIds;
    /**
     * The rank index of the first entry, taken from leaderboardStart.
     */
    int offset;

    public LeaderboardAdapter(MainActivity activity) {
        this.activity = activity;
        playerIds = new ArrayList<>();
    }

    public int getCount() {
        return playerIds == null ? 0 : playerIds.size();
    }

    public Integer getItem(int position) {
        return playerIds.get(position);
    }

    /**
     * Returns the absolute rank index rather than the row position; getView adds 1 to show the
     * rank.
     */
    public long getItemId(int position) {
        return offset + position;
    }

    public void refresh() {
        // Locks the same list object the copy is taken from, so the offset and ids are read
        // together.
        synchronized (activity.serverConnection.leaderboardIds) {
            offset = activity.serverConnection.leaderboardStart;
            playerIds = new ArrayList<>(activity.serverConnection.leaderboardIds);
            notifyDataSetChanged();
            activity.serverConnection.leaderboardChanged = false;
        }
    }

    public View getView(int position, View view, ViewGroup parent) {
        // The typeface is set only when a row is first inflated; recycled rows keep it.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.leaderboard_item, parent, false);
            ((TextView) view.findViewById(R.id.name)).setTypeface(activity.screenManager.typeface);
            ((TextView) view.findViewById(R.id.pos)).setTypeface(activity.screenManager.typeface);
            ((TextView) view.findViewById(R.id.rating)).setTypeface(activity.screenManager.typeface);
        }
        int id = getItem(position);
        activity.serverConnection.gameTable.bind(id, view);
        double rating = activity.serverConnection.getPlayerRating(id);
        // Exactly 100 shows without decimals, and other ratings show two decimals: 100 gives "100"
        // and 87.5 gives "87.50".
        String text = rating == 100 ? String.format("%.0f", rating) : new DecimalFormat("#0.00").format(rating);
        ((TextView) view.findViewById(R.id.rating)).setText(text);
        ((TextView) view.findViewById(R.id.pos)).setText(String.format("%d.", getItemId(position) + 1));

        return view;
    }
}
