// Stand-in for the SmartFox 2X client API (sfs2x.client.entities.Room): a room as this client sees it,
// kept up to date by the client from the server's room updates. Written from this project's callers; only
// the members they call.
package sfs2x.client.entities;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sfs2x.client.entities.variables.RoomVariable;

public class Room {
	private final int id;
	private String name;
	private String groupId;
	private boolean game;
	private boolean passwordProtected;
	private boolean joined;
	private int maxUsers;
	private int maxSpectators;
	private volatile List<User> players = new ArrayList<>();
	private volatile List<User> spectators = new ArrayList<>();
	private volatile Map<String, RoomVariable> variables = new LinkedHashMap<>();

	public Room(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getGroupId() {
		return groupId;
	}

	public boolean isGame() {
		return game;
	}

	public boolean isJoined() {
		return joined;
	}

	public boolean isPasswordProtected() {
		return passwordProtected;
	}

	public int getMaxUsers() {
		return maxUsers;
	}

	public int getMaxSpectators() {
		return maxSpectators;
	}

	/** Players only; spectators are counted by getSpectatorCount. */
	public int getUserCount() {
		// Counts the players list whether joined or not; the library's Room counts every user of a
		// joined non-game room, and for a room not joined gives a count the server sends apart
		// from any user list.
		return players.size();
	}

	public int getSpectatorCount() {
		return spectators.size();
	}

	public List<User> getPlayerList() {
		return new ArrayList<>(players);
	}

	public List<User> getSpectatorList() {
		return new ArrayList<>(spectators);
	}

	/** A fresh list of players and spectators; callers may sort it. */
	public List<User> getUserList() {
		List<User> all = new ArrayList<>(players);
		all.addAll(spectators);
		return all;
	}

	public User getUserByName(String name) {
		for (User u : getUserList())
			if (u.getName().equals(name))
				return u;
		return null;
	}

	public boolean containsVariable(String name) {
		return variables.containsKey(name);
	}

	public RoomVariable getVariable(String name) {
		return variables.get(name);
	}

	public List<RoomVariable> getVariables() {
		return new ArrayList<>(variables.values());
	}

	/** Takes the room's fields and variables from a server room record. */
	public void update(ISFSObject data, List<User> players, List<User> spectators, boolean joined) {
		name = data.getUtfString("n");
		groupId = data.getUtfString("g");
		game = data.getBool("game");
		passwordProtected = data.getBool("pw");
		maxUsers = data.getInt("mu");
		maxSpectators = data.getInt("ms");
		Map<String, RoomVariable> vars = new LinkedHashMap<>();
		SFSObject values = (SFSObject) data.getSFSObject("v");
		for (String key : values.getKeys())
			vars.put(key, new RoomVariable(key, values.get(key)));
		variables = vars;
		this.players = players;
		this.spectators = spectators;
		this.joined = joined;
	}
}
