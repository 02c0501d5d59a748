// Stand-in for the SmartFox 2X Java client (sfs2x.client.SmartFox). Written from this project's callers;
// only the members they call. The request/event side is this project's own: send(request, params) hands a
// request to the stand-in game server (sfs2x.standin.StandInServer) running in this process, and the
// server's events come back through the EventListener, delivered in order on the executor given to the
// constructor. No network is involved. The client keeps its own view of rooms, users and buddies, updated
// from the events before the listener sees them.
package sfs2x.client;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.managers.BuddyManager;
import sfs2x.client.entities.managers.UserManager;
import sfs2x.standin.StandInServer;

public class SmartFox {
	public interface EventListener {
		void onEvent(String type, SFSObject data);
	}

	private final Executor executor;
	private final EventListener listener;
	private volatile StandInServer server;
	private final Map<Integer, Room> rooms = new LinkedHashMap<>();
	private final UserManager userManager = new UserManager();
	private final BuddyManager buddyManager = new BuddyManager();
	private volatile User mySelf;

	/**
	 * The library's SmartFox is built without these arguments and takes listeners per event type
	 * through addEventListener; here one listener gets every event, run on the given executor.
	 */
	public SmartFox(Executor executor, EventListener listener) {
		this.executor = executor;
		this.listener = listener;
	}

	/** Answers with a "connection" event whose "success" tells whether a server listens there. */
	public void connect(String host, int port) {
		// No socket is opened: only host "localhost" on PORT or SECURE_PORT finds the in-process
		// server, where the library connects over the network to the given host.
		StandInServer s = StandInServer.at(host, port);
		SFSObject result = new SFSObject();
		result.putBool("success", s != null);
		server = s;
		if (s != null)
			s.connect(this);
		receive("connection", result);
	}

	public boolean isConnected() {
		return server != null;
	}

	public void disconnect() {
		StandInServer s = server;
		if (s == null)
			return;
		server = null;
		s.disconnect(this);
		// The library's connectionLost event names a reason, "manual" after a call to disconnect;
		// this one carries an empty object.
		receive("connectionLost", new SFSObject());
	}

	/** Called by the server when it closes this client's connection. */
	public void dropped(String reason) {
		server = null;
		SFSObject data = new SFSObject();
		data.putUtfString("reason", reason);
		receive("connectionLost", data);
	}

	/**
	 * The library's send takes an IRequest object; here a request is a name and a parameter object
	 * handed to the in-process server.
	 */
	public void send(String request, ISFSObject params) {
		StandInServer s = server;
		if (s != null)
			s.request(this, request, params == null ? new SFSObject() : params);
	}

	/** Called by the server: the event is applied to this client's view, then handed to the listener. */
	public void receive(String type, SFSObject data) {
		executor.execute(() -> {
			apply(type, data);
			listener.onEvent(type, data);
		});
	}

	private void apply(String type, SFSObject data) {
		switch (type) {
			case "login":
				if (data.getBool("ok")) {
					mySelf = new User(data.getSFSObject("user").getInt("id"), data.getSFSObject("user").getUtfString("n"), true);
					mySelf.setVariables(data.getSFSObject("user").getSFSObject("v"));
					userManager.addUser(mySelf);
				}
				break;
			case "room":
				updateRoom(data.getSFSObject("room"));
				break;
			case "roomRemove":
				synchronized (rooms) {
					rooms.remove(data.getInt("id"));
				}
				break;
			case "user": {
				User user = userManager.getUserByName(data.getSFSObject("user").getUtfString("n"));
				if (user != null)
					user.setVariables(data.getSFSObject("user").getSFSObject("v"));
				break;
			}
			case "pubmsg":
			case "privmsg":
				userFrom(data.getSFSObject("user"));
				break;
			case "history": {
				ISFSArray items = data.getSFSArray("items");
				for (int i = 0; i < items.size(); i++)
					if (items.getSFSObject(i).containsKey("user"))
						userFrom(items.getSFSObject(i).getSFSObject("user"));
				break;
			}
			case "buddies": {
				List<Buddy> list = new ArrayList<>();
				ISFSArray arr = data.getSFSArray("list");
				for (int i = 0; i < arr.size(); i++) {
					ISFSObject b = arr.getSFSObject(i);
					list.add(new Buddy(b.getUtfString("n"), b.getBool("b"), b.getInt("s"), b.getSFSObject("v")));
				}
				buddyManager.setBuddyList(list);
				break;
			}
			case "logout":
			case "connectionLost":
				synchronized (rooms) {
					rooms.clear();
				}
				userManager.clear();
				buddyManager.setBuddyList(new ArrayList<>());
				mySelf = null;
				break;
		}
	}

	private User userFrom(ISFSObject data) {
		String name = data.getUtfString("n");
		User me = mySelf;
		User user = (me != null && me.getName().equals(name)) ? me : userManager.getUserByName(name);
		if (user == null) {
			user = new User(data.getInt("id"), name, false);
			userManager.addUser(user);
		}
		user.setVariables(data.getSFSObject("v"));
		return user;
	}

	private List<User> usersFrom(ISFSArray arr) {
		List<User> list = new ArrayList<>();
		for (int i = 0; i < arr.size(); i++)
			list.add(userFrom(arr.getSFSObject(i)));
		return list;
	}

	private void updateRoom(ISFSObject data) {
		Room room;
		synchronized (rooms) {
			room = rooms.get(data.getInt("id"));
			if (room == null) {
				room = new Room(data.getInt("id"));
				rooms.put(room.getId(), room);
			}
		}
		List<User> players = usersFrom(data.getSFSArray("pl"));
		List<User> spectators = usersFrom(data.getSFSArray("sp"));
		User me = mySelf;
		room.update(data, players, spectators, me != null && (players.contains(me) || spectators.contains(me)));
	}

	/** A fresh list; callers may sort it. */
	public List<Room> getRoomListFromGroup(String groupId) {
		List<Room> list = new ArrayList<>();
		synchronized (rooms) {
			for (Room r : rooms.values())
				if (groupId.equals(r.getGroupId()))
					list.add(r);
		}
		return list;
	}

	public Room getRoomById(int id) {
		synchronized (rooms) {
			return rooms.get(id);
		}
	}

	public Room getRoomByName(String name) {
		synchronized (rooms) {
			for (Room r : rooms.values())
				if (r.getName().equals(name))
					return r;
		}
		return null;
	}

	public BuddyManager getBuddyManager() {
		return buddyManager;
	}

	public UserManager getUserManager() {
		return userManager;
	}

	public User getMySelf() {
		return mySelf;
	}
}
