package com.cyvanor.canasta.session;

import sfs2x.client.entities.Room;

public class RoomVariables {
	/**
	 * Case-insensitive name match; the first match wins, null if none.
	 */
	public static Object getRoomVariable(Room room, String name) {
		for (int i = 0; i < room.getVariables().size(); i++)
			if (room.getVariables().get(i).getName().equalsIgnoreCase(name))
				return room.getVariables().get(i).getValue();
		return null;
	}

	/**
	 * Variable "b" holds an object whose int array "b" lists the ids barred from the room.
	 */
	public static boolean isBarred(int id, Room room) {
		return room.containsVariable("b") && room.getVariable("b").getSFSObjectValue().getIntArray("b").contains(id);
	}
}
