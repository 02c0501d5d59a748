// Stand-in for the SmartFox 2X client API (sfs2x.client.entities.User): a user as this client sees it; the
// name is the player's account id. Written from this project's callers; only the members they call.
package sfs2x.client.entities;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.LinkedHashMap;
import java.util.Map;

import sfs2x.client.entities.variables.UserVariable;

public class User {
	private final int id;
	private final String name;
	private final boolean itMe;
	private volatile Map<String, UserVariable> variables = new LinkedHashMap<>();

	public User(int id, String name, boolean itMe) {
		this.id = id;
		this.name = name;
		this.itMe = itMe;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isItMe() {
		return itMe;
	}

	public boolean containsVariable(String name) {
		return variables.containsKey(name);
	}

	public UserVariable getVariable(String name) {
		return variables.get(name);
	}

	/** Replaces all variables with the values of the given object (one entry per variable). */
	public void setVariables(ISFSObject values) {
		// The library's setVariables takes a List of UserVariable and merges it into those already
		// held; here keys the object lacks are dropped.
		Map<String, UserVariable> vars = new LinkedHashMap<>();
		for (String key : ((SFSObject) values).getKeys())
			vars.put(key, new UserVariable(key, ((SFSObject) values).get(key)));
		variables = vars;
	}
}
