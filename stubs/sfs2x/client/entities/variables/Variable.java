// Stand-in for the SmartFox 2X client API (sfs2x.client.entities.variables): a named value of a room, user
// or buddy. Written from this project's callers; only the members they call.
package sfs2x.client.entities.variables;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;

public class Variable {
	private final String name;
	private final Object value;

	public Variable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public Integer getIntValue() {
		return (Integer) value;
	}

	public Boolean getBoolValue() {
		return (Boolean) value;
	}

	public String getStringValue() {
		return (String) value;
	}

	public SFSObject getSFSObjectValue() {
		return (SFSObject) value;
	}

	public ISFSArray getSFSArrayValue() {
		return (ISFSArray) value;
	}
}
