// Stand-in for the SmartFox 2X client API (sfs2x.client.entities.Buddy): one entry of this user's buddy
// list; the name is the buddy's account id. Written from this project's callers; only the members they call.
package sfs2x.client.entities;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.LinkedHashMap;
import java.util.Map;

import sfs2x.client.entities.variables.BuddyVariable;

public class Buddy {
	private final String name;
	private final boolean blocked;
	private final int state;
	private final Map<String, BuddyVariable> variables = new LinkedHashMap<>();

	/** state: 0 offline, 1 online, 2 playing. */
	public Buddy(String name, boolean blocked, int state, ISFSObject values) {
		this.name = name;
		this.blocked = blocked;
		this.state = state;
		for (String key : ((SFSObject) values).getKeys())
			variables.put(key, new BuddyVariable(key, ((SFSObject) values).get(key)));
	}

	public String getName() {
		return name;
	}

	public boolean isBlocked() {
		return blocked;
	}

	/**
	 * A number here; the library's Buddy.getState gives the state as a String.
	 */
	public int getState() {
		return state;
	}

	public boolean containsVariable(String name) {
		return variables.containsKey(name);
	}

	public BuddyVariable getVariable(String name) {
		return variables.get(name);
	}
}
