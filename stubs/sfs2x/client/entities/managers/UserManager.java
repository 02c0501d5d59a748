// Stand-in for the SmartFox 2X client API (sfs2x.client.entities.managers): the users this client knows,
// by name. Written from this project's callers; only the members they call.
package sfs2x.client.entities.managers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sfs2x.client.entities.User;

public class UserManager {
	private final Map<String, User> users = new ConcurrentHashMap<>();

	public User getUserByName(String name) {
		return users.get(name);
	}

	public void addUser(User user) {
		users.put(user.getName(), user);
	}

	public void clear() {
		users.clear();
	}
}
