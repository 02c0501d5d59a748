// Stand-in for the SmartFox 2X client API (sfs2x.client.entities.variables.UserVariable): a named value of a
// user. Written from this project's callers; only the members they call.
package sfs2x.client.entities.variables;

public class UserVariable extends Variable {
	public UserVariable(String name, Object value) {
		super(name, value);
	}
}
