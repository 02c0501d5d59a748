/*
 * Orders rooms for a list: rooms with more friends come first, then rooms whose rules can be read
 * before those that cannot, then by GameRules order. Game rooms are further ordered not-started
 * first, then by rating against the threshold, then higher rating first, and all ties end in name
 * order. Any exception while reading room variables skips straight to name order, so a malformed
 * room still gets a place.
 */
package com.cyvanor.canasta.chat;

import com.cyvanor.canasta.GameRules;
import com.cyvanor.canasta.GameStorage;
import com.smartfoxserver.v2.entities.data.ISFSArray;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.variables.RoomVariable;

public class RoomComparator implements Comparator<Room> {
    private final double threshold;
    /**
     * Ids of unblocked buddies, parsed from buddy names; null with the one-argument constructor,
     * which turns off friend ordering. A non-numeric buddy name makes the two-argument constructor
     * throw NumberFormatException.
     */
    private final Set<Integer> friendIds;

    RoomComparator(double threshold) {
        this.threshold = threshold;
        this.friendIds = null;
    }
    RoomComparator(double threshold, List<Buddy> buddyList) {
        this.threshold = threshold;
        friendIds = new HashSet<>();
        if (buddyList != null)
            for (Buddy buddy: buddyList)
                if (!buddy.isBlocked())
                    friendIds.add(Integer.parseInt(buddy.getName()));
    }

    private int countFriends(Room room) {
        if (friendIds == null || friendIds.isEmpty())
            return 0;
        // Counts entries of the room's "p" array whose "id" is a friend id.
        RoomVariable v = room.getVariable("p");
        ISFSArray players = v.getSFSArrayValue();
        int count = 0;
        for (int i = 0; i < players.size(); i++)
            if (friendIds.contains(players.getSFSObject(i).getInt("id")))
                count++;
        return count;
    }

    @Override
    public int compare(Room r1, Room r2) {
        try {
            // Friends first
            int cmp = countFriends(r1) - countFriends(r2);
            if (cmp != 0)
                return -cmp;

            // Rated Games
            GameRules gr1 = null;
            GameRules gr2 = null;

            // check version
            if (!r1.containsVariable("f") || 1 >= r1.getVariable("f").getIntValue()) {
                gr1 = new GameRules(GameStorage.rules);
                gr1.loadFromBytes(r1.getVariable("u").getSFSObjectValue().getByteArray("u"));
            }
            if (!r2.containsVariable("f") || 1 >= r2.getVariable("f").getIntValue()) {
                gr2 = new GameRules(GameStorage.rules);
                gr2.loadFromBytes(r2.getVariable("u").getSFSObjectValue().getByteArray("u"));
            }

            if ((gr1 == null) != (gr2 == null))
                return (gr1 != null) ? -1 : 1;
            if (gr1 != null && gr2 != null) {
                cmp = gr1.compareTo(gr2);
                if (cmp != 0)
                    return cmp;
            }

            // Games in progress
            if (r1.isGame()) {
                // Rooms without the "s" flag first
                Boolean started1 = r1.getVariable("s").getBoolValue();
                Boolean started2 = r2.getVariable("s").getBoolValue();
                if (!started1.equals(started2))
                    return !started1 ? -1 : 1;

                // Ratings not above the threshold first
                int minRating1 = r1.containsVariable("r") ? r1.getVariable("r").getIntValue() : 0;
                int minRating2 = r2.containsVariable("r") ? r2.getVariable("r").getIntValue() : 0;
                // threshold is a double, so e.g. with 1500.0 a rating of 1500 is not above it and
                // sorts before 1501.
                if ((minRating1 > threshold) != (minRating2 > threshold))
                    return !(minRating1 > threshold) ? -1 : 1;

                // Higher rating first
                if (minRating1 != minRating2)
                    return minRating2 - minRating1;
            }

        } catch (Exception ignored) {}

        return r1.getName().compareTo(r2.getName());
    }
}
