/*
 * Supplies the lobby's player grid from the current room's user list, sorted by rating (highest
 * first), then by name, then by id. Each cell binds its avatar through gameTable and is drawn at
 * 60% opacity when that player falls outside the rating groups the local player may meet. A group
 * is a rating rounded down to a multiple of ratingStep, and the floor passed to setRating decides
 * which lower groups still count. Both refresh and setRating notify the grid, so the cells redraw
 * with the new data or floor.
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
import com.cyvanor.canasta.common.ScreenManager;
import com.cyvanor.canasta.session.ServerConnection;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sfs2x.client.entities.User;

public class PlayerGridAdapter extends BaseAdapter {
    /**
     * Set by refresh, which the constructor calls, so getCount works as soon as the adapter is
     * built.
     */
    List<User> users;

    private MainActivity activity;
    private int ratingStep;
    private int rating;

    public PlayerGridAdapter(MainActivity activity, int ratingStep) {
        super();
        this.activity = activity;
        this.ratingStep = ratingStep;

        refresh();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void setRating(int rating) {
        this.rating = rating;
        notifyDataSetChanged();
    }

    public void refresh() {

        // The room's list is sorted in place and then kept as the adapter's data.
        List<User> users = activity.serverConnection.currentRoom.getUserList();
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User user1, User user2) {
                // Subtracting user1's rating from user2's gives descending order. signum turns any
                // fractional gap into -1, 0 or 1 before the cast, so a gap of 0.4 becomes 1 rather
                // than being truncated to 0.
                int difference = (int) Math.signum(ServerConnection.getUserRating(user2) - ServerConnection.getUserRating(user1));
                if (difference != 0) return difference;
                difference = ServerConnection.getUserName(user1).compareTo(ServerConnection.getUserName(user2));
                if (difference != 0) return difference;
                // Players with the same rating and the same name are ordered by id.
                return (int) (user1.getId() - user2.getId());
            }
        });

        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.avatar_with_name_small, parent, false);
            ((TextView)view.findViewById(R.id.name)).setTypeface(activity.screenManager.typeface);
        } else {
            view = convertView;
        }

        User logged = getItem(index);
        if (logged == null) return view;

        activity.serverConnection.gameTable.bind(ServerConnection.getPlayerId(logged), view);

        // Both ratings are truncated to int before they are grouped. The second rating is always
        // the local player's own.
        int rating1 = (int) ServerConnection.getUserRating(logged);
        int rating2 = (int) activity.serverConnection.getPlayerRating(activity.serverConnection.getMyId());

        // players are compared by rating group, not by exact rating
        int groupRating1 = rating1 - rating1 % ratingStep;
        int groupRating2 = rating2 - rating2 % ratingStep;
        // With ratingStep 10, ratings 37 and 31 both fall in group 30, so a player in the same
        // group is available.
        boolean available = groupRating1 == groupRating2;
        // A player in a higher group counts only if their id is in ratedPlayers.
        if (groupRating1 > groupRating2) available = activity.serverConnection.ratedPlayers.contains(ServerConnection.getPlayerId(logged));
        // A player in a lower group counts when that group is at or above the floor set by
        // setRating. For example, with floor 20 and own group 40, group 20 is shown at full
        // opacity, and group 10 is dimmed.
        if (groupRating1 < groupRating2) available = groupRating1 >= this.rating;

        float alpha = available ? 1.0f : 0.6f;
        ScreenManager.setViewAlpha(view, alpha);

        return view;
    }
}
