// Stand-in for the SmartFox 2X client API (sfs2x.client.entities.variables.RoomVariable): a named value of a
// room. Written from this project's callers; only the members they call.
package sfs2x.client.entities.variables;

public class RoomVariable extends Variable {
	public RoomVariable(String name, Object value) {
		super(name, value);
	}
}
