/*
 * Resolves a player's name, avatar and rating by numeric id. It checks buddy variables with a "$"
 * prefix first, then user variables of a known user or of the local user, then a local cache of
 * entries. Each cached entry carries a bit set of flags. put and addFlags OR bits in, and
 * clearFlag and clearFlags remove them, dropping an entry once no bit is left. Id -1 gets a fixed
 * bot name and avatar, with a rating derived from the opponents' level. The class also holds at
 * most one ban record, from which getBanMessage builds its text.
 */
package com.cyvanor.canasta.session;

import android.text.format.DateUtils;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;

import java.text.DateFormat;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;

public class PlayerCache {
	private MainActivity activity;
	/**
	 * A concurrent map lets clearFlags remove entries while iterating keySet without a
	 * ConcurrentModificationException, and keeps ids in ascending order.
	 */
	public SortedMap<Integer, PlayerInfo> players;
	public BanInfo ban;

	public PlayerCache(MainActivity activity) {
		this.activity = activity;
		players = new ConcurrentSkipListMap<>();
	}

	/**
	 * Any exception on the way, such as a non-numeric own user name in parseInt, yields null. The
	 * cache fallback only knows the names "n", "a" and "r".
	 */
	private Object getPlayerVariable(int id, String name) {
		try {
			Buddy buddy = activity.serverConnection.smartFox.getBuddyManager().getBuddyByName("" + id);
			if ((buddy != null) && buddy.containsVariable("$" + name))
				return buddy.getVariable("$" + name).getValue();
			User user = activity.serverConnection.smartFox.getUserManager().getUserByName("" + id);
			if (user == null) {
				user = activity.serverConnection.smartFox.getMySelf();
				if (Integer.parseInt(user.getName()) != id)
					user = null;
			}
			if ((user != null) && user.containsVariable(name))
				return user.getVariable(name).getValue();
			PlayerInfo cached = players.get(id);
			if (cached != null) {
				if (name.equals("n"))
					return cached.name;
				if (name.equals("a"))
					return cached.avatar;
				if (name.equals("r"))
					return cached.rating;
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * untilMillis is added to the current time; a time that falls today shows only the time of
	 * day, otherwise date and time. The text is "Banned", or "Banned until <time>", then a space
	 * and the reason if one is set, then ". Device not supported" when flagged. An untilMillis of
	 * 0 shows no end time.
	 */
	public String getBanMessage(int id) {
		if ((ban != null) && (ban.id == id)) {
			String message = "Banned";
			if (ban.untilMillis != 0) {
				long untilTime = System.currentTimeMillis() + ban.untilMillis;
				String timeOfDay;
				if (DateUtils.isToday(untilTime))
					timeOfDay = DateFormat.getTimeInstance(DateFormat.SHORT).format(untilTime);
				else
					timeOfDay = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(untilTime);
				message = "Banned until " + timeOfDay;
			}
			if (ban.reason != null)
				message = message + " " + ban.reason;
			if (ban.unsupportedDevice)
				message = message + ". Device not supported";
			return message;
		}
		return null;
	}

	public void clear() {
		players.clear();
	}

	public void clearFlags(int flags) {
		for (int user : players.keySet()) {
			PlayerInfo cached = players.get(user);
			if (cached != null) {
				// The compound assignment clears the bits and tests what remains in one step; an
				// entry whose last bit goes is removed.
				if ((cached.flags &= ~flags) == 0)
					players.remove(user);
			}
		}
	}

	public void clearFlag(int user, int flag) {
		PlayerInfo cached = players.get(user);
		if (cached != null) {
			if ((cached.flags &= ~flag) == 0)
				players.remove(user);
		}
	}

	public double getRating(int id) {
		// Stored ratings are in hundredths, so 123456 becomes 1234.56; the computer player's
		// rating is opponentsLevel times 10.
		if (id == -1)
			return activity.serverConnection.gameState.opponentsLevel * 10;
		Object rating = getPlayerVariable(id, "r");
		if (rating != null)
			return (int) rating / 100.0;
		return 0;
	}

	/**
	 * A negative avatar value marks a photo avatar.
	 */
	public boolean hasPhoto(int id) {
		Object avatar = getPlayerVariable(id, "a");
		return (avatar != null) && ((int) avatar < 0);
	}

	public String getAvatar(int id) {
		if (id == -1)
			return "avatar_robot";
		Object avatar = getPlayerVariable(id, "a");
		int index = (avatar == null) ? 0 : (int) avatar;
		// Values outside -1..35 fall back to 0, and a hidden player's -1 also becomes 0. For id
		// 42: 7 gives "avatar7", 40 gives "avatar0", and -1 gives "photo_42".
		if ((index < -1) || (index >= 36))
			index = 0;
		if ((index < 0) && activity.serverConnection.isPlayerHidden(id))
			index = 0;
		if (index >= 0)
			return "avatar" + index;
		return "photo_" + id;
	}

	public String getName(int id) {
		if (id == -1)
			return activity.getString(R.string.BotName);
		Object name = getPlayerVariable(id, "n");
		return (name != null) ? (String) name : "";
	}

	/**
	 * An existing entry is updated in place, keeping its earlier flags with the new ones ORed in;
	 * only a new entry is inserted into the map.
	 */
	public void put(int id, String name, int avatar, int rating, int flags) {
		PlayerInfo cached = players.get(id);
		boolean isNewEntry = cached == null;
		if (isNewEntry)
			cached = new PlayerInfo();
		cached.name = name;
		cached.avatar = avatar;
		cached.rating = rating;
		cached.flags |= flags;
		if (isNewEntry)
			players.put(id, cached);
	}

	/**
	 * The user's name must parse as the numeric id, and its "n", "a" and "r" variables must be
	 * present.
	 */
	public void putFromUser(User user, int flags) {
		put(Integer.parseInt(user.getName()), user.getVariable("n").getStringValue(), user.getVariable("a").getIntValue(), user.getVariable("r").getIntValue(), flags);
	}

	/**
	 * Keeps every user of the current room in the cache with these flags.
	 */
	public void addCurrentRoomUsers(int flags) {
		Room room = activity.serverConnection.currentRoom;
		if (room != null)
			for (User user : room.getUserList())
				putFromUser(user, flags);
	}

	public void setBan(int id, long untilMillis, boolean unsupportedDevice, String explanation) {
		ban = new BanInfo();
		ban.id = id;
		ban.untilMillis = untilMillis;
		ban.unsupportedDevice = unsupportedDevice;
		ban.reason = explanation;
	}

	/**
	 * For an unknown id, an entry is created from whatever variables resolve, defaulting to an
	 * empty name and 0 for avatar and rating. A known entry only gains the bits.
	 */
	public void addFlags(int id, int flags) {
		PlayerInfo cached = players.get(id);
		if (cached == null) {
			String name = (String) getPlayerVariable(id, "n");
			Integer avatar = (Integer) getPlayerVariable(id, "a");
			Integer rating = (Integer) getPlayerVariable(id, "r");
			if (name == null)
				name = "";
			if (avatar == null)
				avatar = 0;
			if (rating == null)
				rating = 0;
			if (name != null)
				put(id, name, avatar, rating, flags);
		} else
			cached.flags |= flags;
	}

	/**
	 * Only refreshes ids already cached and leaves their flags alone; buddy variables carry the
	 * "$" prefix, while updateFromUser reads the plain names.
	 */
	public void updateFromBuddy(Buddy buddy) {
		PlayerInfo cached = players.get(Integer.parseInt(buddy.getName()));
		if (cached != null) {
			cached.name = buddy.getVariable("$n").getStringValue();
			cached.avatar = buddy.getVariable("$a").getIntValue();
			cached.rating = buddy.getVariable("$r").getIntValue();
		}
	}

	public void updateFromUser(User user) {
		PlayerInfo cached = players.get(Integer.parseInt(user.getName()));
		if (cached != null) {
			cached.name = user.getVariable("n").getStringValue();
			cached.avatar = user.getVariable("a").getIntValue();
			cached.rating = user.getVariable("r").getIntValue();
		}
	}

	/**
	 * rating is kept in hundredths, as getRating expects. flags must stay nonzero for the entry to
	 * remain in the map.
	 */
	private static class PlayerInfo {
		public String name;
		public int avatar;
		public int rating;
		public int flags;

		public PlayerInfo() {
		}
	}

	/**
	 * Created only through setBan, which replaces any earlier record.
	 */
	static class BanInfo {
		public int id;
		public long untilMillis;
		public boolean unsupportedDevice;
		public String reason;

		private BanInfo() {
		}
	}
}
