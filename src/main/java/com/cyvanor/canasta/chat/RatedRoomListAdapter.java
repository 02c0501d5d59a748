/*
 * Fills the rated room list from the "Rated_Games" group, sorted by RoomComparator using the
 * player's own rating. Each row shows the room's user count and its "p" variable. It also shows
 * seats, cards drawn and canastas needed, decoded from the rules in variable "u". Rooms whose "f"
 * variable is above 1 show the question-sign string twice in place of each rule value. refresh
 * replaces the whole list and notifies the view.
 */
package com.cyvanor.canasta.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvanor.canasta.GameRules;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.session.RoomVariables;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.Collections;
import java.util.List;

import sfs2x.client.entities.Room;

public class RatedRoomListAdapter extends BaseAdapter {
    MainActivity activity;
    List<Room> rooms;

    public RatedRoomListAdapter(MainActivity activity) {
        super();
        this.activity = activity;

        refresh();
    }

    public void refresh() {
        List<Room> rooms = activity.serverConnection.smartFox.getRoomListFromGroup("Rated_Games");
        try {
            // If sorting throws, the rooms are still shown, in whatever order they were in when
            // the exception occurred.
            Collections.sort(rooms, new RoomComparator(activity.serverConnection.getPlayerRating(activity.serverConnection.getMyId())));
        } catch (Exception e) {}

        this.rooms = rooms;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int i) {
        return rooms.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view = convertView;

        // Typefaces are set only when a row is inflated. Reused rows keep them.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.rated_room_item, parent, false);

            ((TextView)view.findViewById(R.id.players)).setTypeface(activity.screenManager.typeface);
            ((TextView)view.findViewById(R.id.waiting)).setTypeface(activity.screenManager.typeface);
            ((TextView)view.findViewById(R.id.seats)).setTypeface(activity.screenManager.typeface);
            ((TextView)view.findViewById(R.id.cards_drawn)).setTypeface(activity.screenManager.typeface);
            ((TextView)view.findViewById(R.id.canastas_needed)).setTypeface(activity.screenManager.typeface);
        }

        Room room = (Room) getItem(i);
        try {
            TextView waiting = view.findViewById(R.id.waiting);
            // "waiting" is the room's user count, while "players" comes from room variable "p".
            waiting.setText(String.format("%d", room.getUserCount()));

            TextView players = view.findViewById(R.id.players);
            // If "p" is missing, the exception is caught, and the remaining fields keep whatever
            // text the row already had.
            Integer playersCount = room.getVariable("p").getIntValue();
            players.setText(String.format("%d", playersCount));

            TextView seats;
            // rules are hidden for rooms whose "f" variable is above 1
            if (!room.containsVariable("f") || (1 >= room.getVariable("f").getIntValue())) {
                // The rules are shown when "f" is absent, 0 or 1. When "f" is 2, the question
                // signs are shown instead.
                GameRules rules = new GameRules();
                SFSObject u = (SFSObject) RoomVariables.getRoomVariable(room, "u");
                // A missing or unreadable "u" throws, and the catch leaves the rule fields with
                // their earlier text.
                rules.loadFromBytes(u.getByteArray("u"));

                seats = view.findViewById(R.id.seats);
                seats.setText(String.format("%d", rules.playerCount));

                seats = view.findViewById(R.id.cards_drawn);
                seats.setText(String.format("%d", rules.cardsDrawn));

                seats = view.findViewById(R.id.canastas_needed);
                seats.setText(String.format("%d", rules.canastasNeeded));
            } else {
                seats = view.findViewById(R.id.seats);
                // Each hidden rule value shows the question-sign string twice.
                seats.setText(activity.getString(R.string.QuestionSign) + activity.getString(R.string.QuestionSign));

                seats = view.findViewById(R.id.cards_drawn);
                seats.setText(activity.getString(R.string.QuestionSign) + activity.getString(R.string.QuestionSign));

                seats = view.findViewById(R.id.canastas_needed);
                seats.setText(activity.getString(R.string.QuestionSign) + activity.getString(R.string.QuestionSign));
            }
        } catch (Exception e) {
        }

        // The text widths may have changed, so the row is laid out again.
        view.requestLayout();
        return view;
    }
}
